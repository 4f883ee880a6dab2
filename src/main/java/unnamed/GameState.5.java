package unnamed;

import com.quarotix.j2me.games.fourthseal.FourthSealMIDlet;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Screen-state machine for the game. transition() is the only place shown that changes
 * screenState, and most state-specific setup and teardown happens there.
 */
public final class GameState extends BaseCanvas implements Runnable, GameCallback
{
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
   public static boolean globalFlag = false;
   public static long globalTimestamp;
   public static final String LEFT_TAG = "a";
   public static final String PARAM_NAME_B = "b";
   public static final String CONFIG_STORE_NAME = "c";
   public static boolean paused3 = false;
   public static int levelNumber = 1;
   public static byte state = 0;
   public static final short[] BASE_STAT_VALUES = new short[] { 21, 44, 124, 14 };
   public static int globalCounter = 0;
   public static short[][] boardTiles = null;
   public static byte[] levelData = null;
   public static Level2 level = null;
   public static Character player = null;
   public static short animIndex = -1;
   public static boolean[] flags2 = null;
   public static byte difficulty = 0;
   public static byte activeSlot = -1;
   public static byte activeCount2 = 0;
   public static short combo = 0;
   public static GameState instance = null;
   public byte screenState = -1;
   public byte lastState = -1;
   public ResourceStore strings = null;
   public boolean activeFlag = false;
   public static long enterTime = 0L;
   public static long introStart = 0L;
   public static long menuTimeMs = 0L;
   public static long fadeTimeMs = 0L;
   public static long hintTimeMs = 0L;
   public static long blinkTimeMs = 0L;
   public static long actionTimeMs = 0L;
   public static long healTick = 0L;
   public static long lastSaveMs = 0L;
   public static long elapsedTime = 0L;
   public static int viewWidth = 0;
   public static int viewHeight = 0;
   public byte introPhase = 0;
   public byte menuRow = 0;
   public Overlay dialogMusic = null;
   public Overlay introMusic = null;
   public Overlay menuMusicA = null;
   public Overlay menuMusicB = null;
   public Overlay ambientMusic = null;
   public TileMap2 bannerSprite = null;
   public static Cursor hud = null;
   public static Cursor largeTextRenderer = null;
   public static short[][] frameTable2 = null;
   public boolean[][] menuItemEnabled = null;
   public TileMap2 buttonPanel = null;
   public TileMap2 bannerPanel = null;
   public TileMap2 buttonPanel2 = null;
   public BattleMenu battleMenu = null;
   public short[] cursor = null;
   public short firstVisibleCol = 0;
   public static StringBuffer textBuffer = null;
   public Viewport renderer2 = null;
   public Overlay backgroundImage = null;
   public int hudX = 0;
   public int hudY = 0;
   public int hudWidth = 0;
   public int hudHeight = 0;
   public int hudX2 = 0;
   public int hudY2 = 0;
   public int baseY = 0;
   public int bounce = 0;
   public int msgAnchorX = 0;
   public static short fadeLevel = 0;
   public static short counter2 = 0;
   public static short currentTrack = -1;
   public static boolean blinkOn2;
   public static int sessionIndex;
   public static long startTime = System.currentTimeMillis();
   /**
    * Indexed by counter2 in state 13 with the same index as ranks, so fadeLevel must be between 0
    * and 11 when state 13 is entered.
    */
   public static final short[] TRACK_CODES = new short[] { 292, 293, 294, 295, 296, 297, 298, 299, 300, 289, 290, 291 };
   public static short[] ranks = null;
   public static short effectSlot = -1;
   public static boolean autoAdvance = false;
   public boolean busyFlag = false;

   private long lastFrameTime;
   private boolean dirtyFlag;
   private long blinkStart;

   private static boolean fadeTransition = false;
   private static boolean musicLoaded = false;
   public static boolean effectShown = false;
   public static long cooldownMs = 0L;
   public static boolean battleActive = false;
   public static boolean dialogPending = false;
   public static short counter = 0;
   public static short bits = 0;
   private static IndexTable cacheMapA = new IndexTable();
   public static int cachedTop = 0;
   public static int cachedEnd = 0;
   public static int cachedDims = 0;
   public static int cachedBase = 0;
   public static Player musicPlayer = null;
   public static boolean musicAvailable = true;
   public static boolean levelCleared = false;
   private static long energyStart;

   /**
    * Runs in four steps: teardown for the state being left (screenState), setup for newState,
    * recording lastState, and finally storing newState and resetting the renderer for some states.
    * Several setups call transition() again, so one call can pass through more than one state.
    */
   public final void transition(byte newState)
   {
      clearQueue();
      // Keyed on the state being left. Music overlays disposed here are nulled so the matching
      // setup reloads them the next time that state is entered.
      switch (this.screenState)
      {
         case 2:
            this.introMusic.dispose();
            this.introMusic = null;
            break;
         case 3:
            this.menuMusicB.dispose();
            this.menuMusicB = null;
            this.menuMusicA.dispose();
            this.menuMusicA = null;
            break;
         case 5:
            this.activeFlag = false;
            break;
         case 9:
         case 19:
         case 20:
         case 31:
            // Measures how long these menu-like states were open, counted from the lastSaveMs
            // stamp taken when they were entered.
            elapsedTime = System.currentTimeMillis() - lastSaveMs;
            // When returning to state 12, startTime is pushed forward by the time spent here.
            if (newState == 12) startTime = System.currentTimeMillis() + elapsedTime;
            break;
         case 16:
         case 28:
            elapsedTime = 0L;
            break;
         case 17:
            elapsedTime = System.currentTimeMillis() - lastSaveMs;
            blinkTimeMs = System.currentTimeMillis();
            blinkOn2 = true;
            break;
         case 22:
            elapsedTime = System.currentTimeMillis() - lastSaveMs;
            break;
         case 29:
            effectShown = false;
            // position[1] is the row and position[0] the column of level.cells.
            level.cells[player.position[1]][player.position[0]] = 0;
            break;
         case 36:
            saveGame();
            // Spawns entity 134 centred horizontally, one HUD line above the vertical middle. For
            // a 240x320 view that is x=120, y=160-lineHeight.
            allocateEntity((short)(viewWidth >> 1), (short)((viewHeight >> 1) - hud.lineHeight), (short)134, (short)0, (short)2);
            break;
         case 43:
            freeSlot(animIndex);
            break;
         case 44:
            this.dialogMusic.dispose();
            this.dialogMusic = null;
            break;
         default:
            break;
      }

      // Keyed on the state being entered. At this point screenState still holds the previous
      // state, and several cases rely on that.
      switch (newState)
      {
         case 2:
            if (this.introMusic == null)
            {
               this.introMusic = (Overlay)this.strings.loadRecord((short)273, false);
               this.introMusic.setCallback((GameCallback)null);
               this.introMusic.start();
            }
            this.dirtyFlag = true;
            break;
         case 3:
            playMusic("/midi_babel_dimensions.mid");
            levelCleared = true;
            if (this.menuMusicA == null)
            {
               this.menuMusicA = (Overlay)this.strings.loadRecord((short)272, false);
               this.menuMusicA.setCallback((GameCallback)null);
               this.menuMusicA.start();
            }
            if (this.menuMusicB == null)
            {
               this.menuMusicB = (Overlay)this.strings.loadRecord((short)271, false);
               this.menuMusicB.setCallback((GameCallback)null);
               this.menuMusicB.start();
            }
            this.dirtyFlag = true;
            break;
         case 4:
            if (this.ambientMusic == null)
            {
               this.ambientMusic = (Overlay)this.strings.loadRecord((short)270, false);
               this.ambientMusic.setCallback((GameCallback)null);
               this.ambientMusic.start();
            }
            this.dirtyFlag = true;
            enterTime = System.currentTimeMillis();
            this.blinkStart = System.currentTimeMillis();
            // 400 is Player.STARTED, so the track only restarts when it is not already playing.
            // musicPlayer must be non-null whenever musicAvailable is true and frameTable2[0][1]
            // is 183.
            if (musicAvailable && frameTable2[0][1] == 183 && musicPlayer.getState() != 400)
            {
               playMusic("/midi_el_cuartosello.mid");
            }
            break;
         case 5:
            fadeTransition = false;
            musicLoaded = false;
            this.activeFlag = false;
            if (this.ambientMusic == null)
            {
               this.ambientMusic = (Overlay)this.strings.loadRecord((short)270, false);
               this.ambientMusic.setCallback((GameCallback)null);
               this.ambientMusic.start();
            }
            // Without music, menu item [0][1] is disabled and frameTable2[0][1] is forced to 182.
            // Only 183 lets music play in this state and in state 4.
            if (!musicAvailable)
            {
               this.menuItemEnabled[0][1] = false;
               frameTable2[0][1] = 182;
            }
            else if (frameTable2[0][1] == 183)
            {
               // levelCleared is set on entering state 3. After that the existing player is
               // resumed rather than reloaded, and a MediaException leaves it silent.
               if (!levelCleared)
               {
                  playMusic("/midi_el_cuartosello.mid");
               }
               else
               {
                  try
                  {
                     musicPlayer.start();
                  }
                  catch (MediaException ex)
                  {
                  }
               }
            }
            this.menuRow = 0;
            this.introPhase = 0;
            this.activeFlag = true;
            break;
         case 6:
            try
            {
               // Used only as an existence test. openRecordStore(..., false) throws if store "a"
               // is missing and getRecord(1) throws if record 1 is absent, and either case
               // disables menu item [1][0]. Store "c" is tested the same way for [1][2].
               RecordStore playerStore = RecordStore.openRecordStore(LEFT_TAG, false);
               playerStore.getRecord(1);
               playerStore.closeRecordStore();
               this.menuItemEnabled[1][0] = true;
            }
            catch (Exception ex)
            {
               this.menuItemEnabled[1][0] = false;
            }
            try
            {
               RecordStore levelStore = RecordStore.openRecordStore(CONFIG_STORE_NAME, false);
               levelStore.getRecord(1);
               levelStore.closeRecordStore();
               this.menuItemEnabled[1][2] = true;
            }
            catch (Exception ex)
            {
               this.menuItemEnabled[1][2] = false;
            }
            this.menuRow = 1;
            this.introPhase = 0;
            break;
         case 7:
            this.menuRow = 2;
            this.introPhase = 2;
            break;
         case 8:
            if (player.stats[9] != 0) player.stats[9] = 0;
            break;
         case 9:
            fadeTransition = true;
            musicLoaded = false;
            lastSaveMs = System.currentTimeMillis();
            this.busyFlag = true;
            if (this.buttonPanel == null) this.initPanels();
            System.currentTimeMillis();
            // cursor[0] is the board row and cursor[1] the column. Row 0, column 0 is never
            // accepted as a starting cell.
            short tileY = this.cursor[0];
            short tileX = this.cursor[1];
            // When the current cell cannot be selected, move the cursor to the first one that can
            if (
               (tileY == 0 && tileX == 0) ||
               (autoAdvance && levelData[tileY] < tileX) ||
               (autoAdvance && player.stats[12] + 2 - 1 < levelData[tileY] && !hasCondition((byte)tileY, (byte)tileX)) ||
               (autoAdvance && hasCondition((byte)tileY, (byte)tileX)) ||
               boardTiles[tileY][tileX] < 0
            )
            {
               // Row-major search for the first cell with a non-negative tile that, under
               // autoAdvance, also passes the stats[12]+1 >= levelData[row] check and has no
               // condition. If no cell qualifies, the cursor keeps its previous value.
               short i = 0;
               short j;
               boolean flag = false;
               while (i < boardTiles.length && !flag)
               {
                  j = 0;
                  while (j < boardTiles[i].length && !flag)
                  {
                     if (boardTiles[i][j] > -1)
                     {
                        if (!autoAdvance)
                        {
                           this.cursor[0] = i;
                           this.cursor[1] = j;
                           flag = true;
                        }
                        else
                        {
                           if ((player.stats[12] + 2 - 1 < levelData[i]) || hasCondition((byte)i, (byte)j))
                           {
                              flag = false;
                           }
                           else
                           {
                              this.cursor[0] = i;
                              this.cursor[1] = j;
                              flag = true;
                           }
                        }
                     }
                     j++;
                  }
                  i++;
               }
            }
            // Keeps one column to the left of the cursor visible. Column 3 gives 2, while columns
            // 0 and 1 both give 0.
            this.firstVisibleCol = (short)(this.cursor[1] - 1);
            if (this.firstVisibleCol < 0) this.firstVisibleCol = 0;

            while (System.currentTimeMillis() - enterTime < 2000L) this.renderer2.reset();

            // busyFlag stays set through the spin above, which keeps resetting the renderer until
            // 2000 ms have passed since enterTime.
            this.busyFlag = false;
            break;
         case 10:
            dialogPending = false;
            break;
         case 12:
            if (this.screenState == 19 || this.screenState == 15 || this.screenState == 25 || this.screenState == 18) this.bounce = -(largeTextRenderer.lineHeight << 1);
            this.lastFrameTime = System.currentTimeMillis();
            actionTimeMs = System.currentTimeMillis();
            healTick = System.currentTimeMillis();
            if (effectSlot < 0) effectSlot = allocSlot();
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

               this.battleMenu.row = 4;
               this.battleMenu.setValue(0);
               // fadeLevel is consumed here. counter2 keeps the index and fadeLevel becomes -1.
               counter2 = fadeLevel;
               fadeLevel = -1;
               currentTrack = ranks[counter2];
               instance.strings.linkRecord((short)181, (short)181);
               instance.strings.linkRecord((short)172, (short)172);
               instance.strings.linkRecord(currentTrack, currentTrack);
               this.renderer2.reset();
               // If loading fails, everything below is skipped, but the tail of transition() still
               // stores 13 as screenState.
               if (!loadLevel(TRACK_CODES[counter2], this.renderer2.getWidth2(), this.renderer2.getHeight2(), this.renderer2.getX(), this.renderer2.getY(), this))
               {
                  break;
               }
               if (savedStats != null) player.stats = (short[])savedStats;

               refreshStats((short)1);
               this.initPanels();
               this.buttonPanel2 = (TileMap2)this.strings.loadRecord((short)316, false);
               this.buttonPanel2.traverse(null, 0, (short)0, true, true, false, null);
               this.buttonPanel2.start();
               // Layout example for getX()=240: hDims=216 and df=108, so hudY=60-54=6, hudX2=6,
               // and msgAnchorX=120-54=66.
               int hDims = (this.renderer2.getX() / 10) * 9;
               int df = ((hDims / 2));
               this.hudY = ((this.renderer2.getX() / 4) - (df / 2));
               this.hudX = (largeTextRenderer.lineHeight / 2);
               this.hudHeight = ((this.renderer2.getX() * 3) / 4) - (((((this.buttonPanel2.primaryMax * 3) + (largeTextRenderer.charWidth * 5)) / 2)));
               this.hudWidth = (largeTextRenderer.lineHeight / 2);
               this.hudX2 = (this.hudY);
               this.hudY2 = (this.renderer2.getY() - this.buttonPanel2.secondaryMax - (largeTextRenderer.lineHeight / 2) - (largeTextRenderer.lineHeight << 1));
               this.msgAnchorX = ((this.renderer2.getX() / 2) - (df / 2));
               this.baseY = (this.renderer2.getY() - largeTextRenderer.lineHeight);
               this.bannerPanel = (TileMap2)this.strings.loadRecord((short)308, false);
               this.bannerPanel.traverse(null, 0, (short)0, true, true, false, null);
               this.bannerPanel.start();
               this.backgroundImage = (Overlay)this.strings.loadRecord((short)269, false);
               this.backgroundImage.setCallback((GameCallback)null);
               this.backgroundImage.start();
               this.bannerSprite = (TileMap2)this.strings.loadRecord((short)312, false);
               this.bannerSprite.setCallback((GameCallback)null);
               this.bannerSprite.start();
               break;
            }
         case 14:
            musicLoaded = true;
            fadeTransition = false;
            // Evaluated as A || (B && C). With difficulty 3, slot 3 becomes 0 and slot -1 becomes
            // 0. With difficulty 0, slot -1 stays -1.
            if (activeSlot + 1 > difficulty || activeSlot < 0 && difficulty > 0)
            {
               activeSlot = 0;
            }
            break;
         case 15:
            if (this.screenState == 12) this.bounce = (largeTextRenderer.lineHeight);
            resetSequence();
            if (this.screenState == 17 || this.screenState == 19)
            {
               // Returning from states 17 or 19, every non-player entity's actionTime moves
               // forward by elapsedTime, so time spent in those states does not count toward their
               // next action.
               int count = level.entities.count;
               Object[] oArr = level.entities.items;
               for (int k = 0; k < count; k++)
               {
                  if (oArr[k] != player)
                  {
                     Character entity = (Character)oArr[k];
                     entity.actionTime += elapsedTime;
                  }
               }
            }
            // Re-entering 15 from 15 keeps the player's current timer.
            if (this.screenState != newState) player.actionTime = System.currentTimeMillis();
            break;
         case 16:
            menuTimeMs = System.currentTimeMillis();
            if (player.stats[8] == 0)
            {
               // Integer division, so sessionIndex must be non-zero here. For example, 3 gives 33.
               combo = (short)(100 / sessionIndex);
               setState((byte)3);
            }
            else
            {
               player.actionTime = System.currentTimeMillis();
               combo = 100;
               setState((byte)8);
               // The nested call runs state 15's setup. When it returns, this call continues, and
               // screenState ends as 16.
               this.transition((byte)15);
            }
            break;
         case 17:
            if (this.screenState == 12) this.bounce = largeTextRenderer.lineHeight;
            collectNearbyUnits((short)-1);
            lastSaveMs = System.currentTimeMillis();
            break;
         case 18:
            hintTimeMs += lastSaveMs;
            if (this.screenState == 12) this.bounce = largeTextRenderer.lineHeight;
            break;
         case 19:
            {
               fadeTransition = false;
               musicLoaded = false;
               short temp = player.stats[14];
               boolean[] row;
               int idx;
               // Item [3][2] needs stats[14] > 0 and a wait, since fadeTimeMs, longer than rule
               // (43, 6) in milliseconds.
               if (temp > 0 && System.currentTimeMillis() - fadeTimeMs > getRuleValue((short)43, (short)6))
               {
                  row = this.menuItemEnabled[3];
                  idx = 2;
                  row[idx] = true;
               }
               else
               {
                  row = this.menuItemEnabled[3];
                  idx = 2;
                  row[idx] = false;
               }

               temp = boardTiles[0][3];
               int delayMs = getRuleValue(temp, (short)3) * 1000;
               // Item [3][3] needs state != 2, a condition on cell (0,3), and more than
               // rule(tile,3) seconds since startTime. For example, a rule of 5 requires 5000 ms.
               if ((state != 2 && hasCondition((byte)0, (byte)3) && System.currentTimeMillis() - startTime > delayMs))
               {
                  row = this.menuItemEnabled[3];
                  idx = 3;
                  row[idx] = true;
               }
               else
               {
                  row = this.menuItemEnabled[3];
                  idx = 3;
                  row[idx] = false;
               }

               collectNearbyUnits(player.stats[18]);
               if (player.status == 0 && activeCount2 >= 2)
               {
                  row = this.menuItemEnabled[3];
                  idx = 1;
                  row[idx] = true;
               }
               else
               {
                  row = this.menuItemEnabled[3];
                  idx = 1;
                  row[idx] = false;
               }
               lastSaveMs = System.currentTimeMillis();
               // startTime was read as a timestamp above. After this line it holds the time
               // elapsed since that timestamp.
               startTime = System.currentTimeMillis() - startTime;
               this.menuRow = 3;
               this.introPhase = 0;
               break;
            }
         case 20:
            {
               // Item [4][1] is enabled only while cacheMapA is empty.
               if (cacheMapA.count > 0)
               {
                  this.menuItemEnabled[4][1] = false;
               }
               else
               {
                  this.menuItemEnabled[4][1] = true;
               }
               fadeTransition = false;
               musicLoaded = false;
               lastSaveMs = System.currentTimeMillis();
               startTime = System.currentTimeMillis() - startTime;
               this.menuRow = 4;
               this.introPhase = 0;
               break;
            }
         case 22:
         case 31:
            lastSaveMs = System.currentTimeMillis();
            break;
         case 23:
            introStart = System.currentTimeMillis();
            autoAdvance = false;
            break;
         case 24:
            this.menuRow = 5;
            this.introPhase = 1;
            break;
         case 25:
            if (this.screenState == 12) this.bounce = (largeTextRenderer.lineHeight);
            player.actionTime = System.currentTimeMillis();
            allocateEntity((short)(this.renderer2.getX() >> 1),
              (short)((this.baseY - (this.battleMenu.height << 1)) - hud.lineHeight),
              (short)184, (short)0, (short)2);
            break;
         case 26:
            battleActive = false;
            break;
         case 28:
            resetSequence();
            combo = 100;
            break;
         case 29:
            lastSaveMs = System.currentTimeMillis();
            if (this.bannerSprite == null)
            {
               this.bannerSprite = (TileMap2)this.strings.loadRecord((short)312, false);
               this.bannerSprite.setCallback((GameCallback)null);
               this.bannerSprite.start();
            }
            cooldownMs = System.currentTimeMillis();
            break;
         case 33:
            this.menuRow = 6;
            this.introPhase = 1;
            break;
         case 34:
            this.menuRow = 7;
            this.introPhase = 1;
            break;
         case 35:
            this.prepareText((short)142);
            bits = -1;
            counter = (short)viewHeight;
            enterTime = System.currentTimeMillis();
            this.lastState = 4;
            break;
         case 36:
            this.lastFrameTime = System.currentTimeMillis();
            energyStart = System.currentTimeMillis();
            cachedEnd = this.renderer2.getY();
            cachedDims = this.renderer2.getX();
            cachedBase = this.renderer2.getWidth2();
            cachedTop = cachedEnd;
            this.screenState = newState;
            break;
         case 37:
            this.lastFrameTime = System.currentTimeMillis();
            energyStart = System.currentTimeMillis();
            cachedEnd = this.renderer2.getY();
            cachedDims = this.renderer2.getX();
            cachedBase = this.renderer2.getWidth2();
            // cachedTop starts at the bottom (cachedEnd) only when coming from state 6, and at 0
            // otherwise.
            cachedTop = (this.lastState == 6 ? cachedEnd : 0);
            this.screenState = newState;
            break;
         case 38:
            {
               // Each byte becomes one char with no charset decoding. If the resource is missing,
               // read() on null throws, the exception is swallowed, and textBuffer stays empty.
               InputStream crdStream = this.getClass().getResourceAsStream("/custom.txt");
               int c;
               textBuffer.setLength(0);
               try
               {
                  while ((c = crdStream.read()) > -1) textBuffer.append((char)c);
               }
               catch (Exception ex)
               {
               } finally
               {
                  if (crdStream != null) try
                  {
                     crdStream.close();
                  }
                  catch (Exception ex)
                  {
                  }
               }
               instance.screenState = 38;
               break;
            }
         case 39:
            paused3 = true;
            FourthSealMIDlet.instance.requestKey();
            // Blocks the calling thread, checking every 2 seconds, until paused3 is cleared.
            // Nothing in this method clears it.
            while (paused3)
            {
               try
               {
                  Thread.sleep(2000L);
               } catch (Exception e)
               {
               }
            }
            this.renderer2.reset();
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
                  textBuffer.append(FourthSealMIDlet.instance.keyField.getString());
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
            this.renderer2.reset();
            // The result screen stays up through waitFrames(4000L) and then returns to state 5.
            waitFrames(4000L);
            this.transition((byte)5);
            break;
         case 43:
            lastSaveMs = System.currentTimeMillis();
            animIndex = allocSlot();
            break;
         case 44:
            if (this.dialogMusic == null)
            {
               this.dialogMusic = (Overlay)this.strings.loadRecord((short)276, false);
               this.dialogMusic.setCallback((GameCallback)null);
               this.dialogMusic.start();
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

      // Only these states force a renderer reset after screenState holds the new value.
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
            this.renderer2.reset();
            break;
         default:
            break;
      }
   }

   /**
    * Moves introPhase with key 2 (back) or 8 (forward) and wraps it. initialMaxIndex acts as the
    * lowest index and initialMinIndex as one past the highest.
    */
   private void adjustIndex(int keyCode, byte initialMinIndex, byte initialMaxIndex)
   {
      byte initialIndex = this.introPhase;
      if (keyCode == 2)
      {
         --this.introPhase;
      }
      else if (keyCode == 8)
      {
         ++this.introPhase;
      }
      // With initialMaxIndex 0 and initialMinIndex 3, a phase of -1 wraps to 2 and a phase of 3
      // wraps to 0.
      if (this.introPhase < initialMaxIndex)
      {
         this.introPhase = (byte)(initialMinIndex - 1);
      }
      else if (this.introPhase >= initialMinIndex)
      {
         this.introPhase = initialMaxIndex;
      }
      // The renderer is only reset when the selection actually changed.
      if (initialIndex != this.introPhase) this.renderer2.reset();
   }

   /**
    * Expects the cursor to have already been stepped one cell. It keeps stepping along one axis
    * (horizontal when direccionV is 0) past negative tiles. It returns false if the board edge is
    * reached first, and true at once if the current tile is already non-negative.
    */
   private boolean moveCursor(int direccionV, int direccionH)
   {
      boolean flag = true;
      int oldPos = -1;
      if (direccionV == 0)
      {
         oldPos = this.cursor[1];
         while (boardTiles[this.cursor[0]][this.cursor[1]] < 0)
         {
            this.cursor[1] += direccionH;
            if (this.cursor[1] == boardTiles[this.cursor[0]].length || this.cursor[1] < 0)
            {
               // oldPos is the already-stepped position, so subtracting one step puts the cursor
               // back where it was before the move.
               this.cursor[1] = (short)(oldPos - direccionH);
               flag = false;
               break;
            }
         }
      }
      else
      {
         oldPos = this.cursor[0];
         while (boardTiles[this.cursor[0]][this.cursor[1]] < 0)
         {
            this.cursor[0] += direccionV;
            if (this.cursor[0] == boardTiles.length || this.cursor[0] < 0)
            {
               this.cursor[0] = (short)(oldPos - direccionV);
               flag = false;
               break;
            }
         }
      }
      return flag;
   }
}
