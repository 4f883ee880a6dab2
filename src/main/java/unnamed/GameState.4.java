package unnamed;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game state: runs the loop thread that steps the game through its screens and timers.
public final class GameState extends Painter implements Runnable, GameCallback
{

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	public static final byte ACTION_ATTACK  = (byte) -25; // -25 (0xE7)
	public static final byte ACTION_DEFEND  = (byte) -26; // -26 (0xE6)
	public static final byte ACTION_ITEM    = (byte) -37; // -37 (0xDB)
	public static final byte ACTION_ESCAPE  = (byte)-127; // -127 (0x81)
	public static final byte ACTION_MAGIC   = (byte) -4;  // -4 (0xFC)
	public static final byte ACTION_CANCEL  = (byte) -2;  // -2 (0xFE)
	public static final byte ACTION_MENU    = (byte) -9;  // -9 (0xF7)
	public static final byte ACTION_CONFIRM = (byte)-11;  // -11 (0xF5)

	public static final char SEPARATOR_CHAR = '$';
	public static final char NBSP_CHAR      = '\u00AC'; // 0xAC

	// Global pause flag checked inside the main game-loop thread.
	public static boolean paused2 = false;

	public static long elapsedTicks;

	public static final String LEFT_TAG          = "a";
	public static final String PARAM_NAME_B      = "b";
	public static final String CONFIG_STORE_NAME = "c";
	public static final String KEY_PARAM         = "?key=";

	public static boolean paused3 = false;

	public static int levelNumber = 1;

	public static byte state = 0;

	public static final short[] BASE_STAT_VALUES =
	{
		(short)21, (short)44, (short)124, (short)14
	};

	public static byte[][] gridSnapshot = (byte[][]) null;

	public static int levelIndex = 0;

	public static short[][] boardTiles = (short[][]) null;

	public static short[][] conditionTable = (short[][]) null;

	public static short[][] activeConditions = (short[][]) null;

	public static short[][][] frameTable = (short[][][]) null;

	// ---- Core engine objects ----

	public static SceneBase renderer = null;

	public static TileGrid level = null;

	public static ActorState player = null;

	// Target position that playerStartOffset steps toward in state 43.
	public static short[] exitOffset = new short[2];

	public static short[] playerStartOffset = new short[2];

	// Index into timestamps used by state 43.
	public static short animIndex = -1;

	public static boolean[] flags2 = (boolean[]) null;

	public static byte[] buffer = (byte[]) null;

	public static byte difficulty = 0;

	public static byte[] equipSlots = new byte[3];

	public static byte activeSlot = (byte)-1;

	public static int elapsedMs2;

	public static ActorState targetUnit = null;

	public static short attackType = -3;

	public static boolean deathPending = false;

	public static Segment dialog = null;

	public static byte attackType2 = 0;

	public static boolean attackIsMelee;

	public static GameState instance = null;
	public byte screenState   = (byte)-1;
	public byte lastState     = (byte)-1;
	public boolean finished       = false;

	public static long   enterTime     = 0L;
	public static long   introStart    = 0L;
	public static long   menuTimeMs    = 0L;
	public static long   lastMoveTime  = 0L;
	public static long  actionTimeMs    = 0L;
	public static long  healTick        = 0L;
	public static long  idleTimeMs      = 0L;
	public static long  dialogTimeMs    = 0L;

	public static boolean   attackAnimating = false;
	public static int[]     attackOrigin    = new int[2];    // [originX, originY]

	public boolean      blinkOn       = true;

	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int viewWidth = 0;
	public static int viewHeight = 0;
	public Sprite      dialogMusic   = null;
	public TileMap2    arrowSprite   = null;
	public static TextLayer     hud    = null;
	public static short[][]       frameTable2    = (short[][]) null;
	public TileMap2    buttonPanel2  = null;
	public ProgressBar battleMenu    = null;
	public short[] cursor = null;
	public static StringBuffer          lineBuffer    = null;
	public Display2       renderer2     = null;

	public int      activeSlot2   = 0;

	public int baseY = 0;
	// Decays toward zero every 25 ms
	public int bounce = 0;
	public short       waitTicks   = 0;
	public static short[]                 gridCells            = new short[9];
	public static short[][]               activeEffects   = (short[][]) null;
	public static int        effectCount = 0;
	public static short                  effectSlot  = -1;
	public boolean                 exiting          = false;
	public static boolean autoAdvance = false;
	public static short[][] bufferTableB =  null;
	private long lastFrameTime;  // time of the last redraw

	private boolean             dirtyFlag;

	private long            idleStart;

	// animation timers
	private long            blinkStart;
	private long     bounceStart;

	public static short currentPage = 0;
	public static boolean needRedraw = false;
	public static long cooldownMs = 0L;
	public static boolean introPending = false;

	public static short counter = 0;
	public static short bits = 0;
	public static short cursorPosition = 0;
	public static short lineHeight = 0;
	public static short lineCount = 0;
	private static IntKeyMap cacheMapA = new IntKeyMap();
	private static GameObject[] cells = null;
	private static byte effectCount2 = 0;

	private static boolean flashing = false;
	private static boolean firstRun = true;
	private static long flashStart = 0L;
	public static long[] timestamps = null;
	public static int cachedTop = 0;
	public static int cachedEnd = 0;
	public static Player mediaPlayer = null;
	public static boolean musicAvailable = true;

	private static long energyStart;
	public static byte[] frameData = null;

	@Override
	public final void run()
	{
		byte[] results;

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
			while (paused2)
			{
				try
				{
					Thread.sleep(50L);
				}
				catch (Exception tmpE)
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
						else if (frameTable2[0][1] == 183)
						{
							// Keep waiting while the queue is empty or holds events other than type 2
							while (mediaPlayer.getState() == 400
									&& (isQueueEmpty() || (results = popPair()) != null && results[1] != 2))
							{
								// The wait ends at once when the player is no longer in state 400
								// (Player.STARTED). Every popped event that is not type 2 is
								// dropped here instead of reaching the main loop, and a null from
								// popPair also ends the wait.
								renderer2.reset();

								try
								{
									Thread.sleep(50L);
								}
								catch (InterruptedException tmpE)
								{
								}
							}

							// End any playing audio
							try
							{
								mediaPlayer.stop();
							}
							catch (MediaException executionEx)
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
						while (isQueueEmpty() || (results = popPair()) != null && results[1] != 2)
						{
							// Toggle blinkOn every 500 ms and redraw
							if (System.currentTimeMillis() - blinkStart > 500L)
							{
								blinkOn  = !blinkOn;
								blinkStart  = System.currentTimeMillis();
								renderer2.reset();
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
							blinkOn = true;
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
							renderer2.reset();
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
						if (autoAdvance && effectCount == 0 && cacheMapA.size == 0)
						{
							transition((byte)9);
						}

						short maxSp  = getRuleValue(boardTiles[0][3], (short)4);

						if (player.pathData[9] == 2 && System.currentTimeMillis() - idleStart > maxSp)
						{
							player.pathData[9] = 0;
						}

						if (screenState != 23 && player.pathData[13] > 0)
						{
							long now = System.currentTimeMillis();

							// Regenerate pathData[13] on its interval
							if (now - actionTimeMs > (long)frameTable[0][10][player.pathData[12]])
							{
								actionTimeMs = now;
								// maxMpVal >> 2 below is a quarter of the maximum. With a maximum
								// of 40, flashing stops once the value is above 10.
								short maxMpVal = frameTable[0][0][player.pathData[12]];
								player.pathData[13] += player.pathData[15];

								// cap at maximum
								if (player.pathData[13] > maxMpVal)
								{
									player.pathData[13] = maxMpVal;
								}

								// Above a quarter of the maximum, stop flashing
								if (player.pathData[13] > maxMpVal >> 2)
								{
									flashing = false;
								}
							}

							// Regenerate pathData[16] on its interval
							if (now - healTick > (long)frameTable[0][12][player.pathData[12]])
							{
								healTick = now;
								short hp = frameTable[0][8][player.pathData[12]];
								player.pathData[16] += frameTable[0][13][player.pathData[12]];

								// cap at maximum
								if (player.pathData[16] > hp)
								{
									player.pathData[16] = hp;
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
							short spawnAnim  = -1;
							int  nextState;
							byte textX;

							if (screenState == 15)
							{
								if (player.pathData[8] == 0)
								{
									// With pathData[8] at 0, this spawns entity
									// BASE_STAT_VALUES[3] and goes to state 28.
									spawnAnim = BASE_STAT_VALUES[3];
									nextState = 28;
								}
								else
								{
									// Target shares a row or column and pathData[5] is positive
									if ((targetUnit.position[0] == player.position[0]
											|| targetUnit.position[1] == player.position[1])
											&& player.pathData[5] > 0)
									{
										nextState = 16;
										textX    = 7;
									}
									else
									{
										nextState = 12;
										textX    = 0;
									}

									setState(textX);
								}
							}
							else
							{
								nextState  = 12;
								boolean condMet = false;

								// Type 1 needs condition (0, 4) and type 2 needs (0, 5). Any other
								// type always passes.
								switch (attackType2)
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
									spawnAnim = 180;
								}
								else
								{
									// Item pickup: remove the object from the grid
									level.removeObject(dialog);
									cells[effectCount2++] = dialog;
									level.cellFlags[dialog.position[1]][dialog.position[0]] = 0;

									if (attackIsMelee)
									{
										playTrack((short)5);
										short itemOffsetY = 0;

										// Iterate over the two (amount, type) pairs
										for (int i = 0; i < 2; i++)
										{
											// Pair 0 is sizes[0] (amount) with sizes[1] (type),
											// and pair 1 is sizes[2] with sizes[3].
											short amount = (i == 0) ? dialog.sizes[0] : dialog.sizes[2];

											if (amount != 0)
											{
												// -1 = no amount shown for this pair
												int  itemCollected  = -1;
												short itemType      = (i == 0) ? dialog.sizes[1] : dialog.sizes[3];

												switch (itemType)
												{
												case 15:
													player.pathData[14] += amount;
													itemCollected  = 1;

													if (player.pathData[14] > 99)
													{
														player.pathData[14] = 99;
													}

													break;
												case 14:
													player.pathData[5] += amount;
													itemCollected  = 2;

													if (player.pathData[5] > 99)
													{
														player.pathData[5] = 99;
													}

													break;
												default:
													activeSlot2   = itemType;
													nextState = 26;

													// Append to the buffer; select it if nothing is selected yet
													buffer[difficulty++] = (byte)itemType;

													// difficulty counts the filled buffer entries. The
													// first item added to an empty buffer lands at index
													// 0, and with no selection activeSlot becomes 0.
													if (activeSlot < 0)
													{
														activeSlot = (byte)(difficulty - 1);
													}

													break;
												}

												if (itemCollected > -1)
												{
													allocateEntity(
															(short)(player.frameIndex[0] - level.originOffset[0]),
															(short)((short)(player.frameIndex[1] - (short)player.actorMap.extraCounts[player.tileX][player.tileY]
																	+ itemOffsetY) - level.originOffset[1]),
															amount,
															(short)itemCollected, (short)3);
													// Each shown amount moves the next label up by two
													// row spacings so the two pairs don't overlap.
													itemOffsetY -= (buttonPanel2.rowSpacing << 1);
												}
											}
										}
									}
								}

								dialog = null;
								textX = 0;
								setState(textX);
							}

							// -1 means no message entity is spawned for this outcome.
							if (spawnAnim != -1)
							{
								allocateEntity(
										(short)(renderer2.getX() >> 1),
										(short)(baseY - (battleMenu.height << 1) - hud.style),
										spawnAnim, (short)0, (short)2);
							}

							transition((byte)nextState);
						}
					case 16:
					case 18:
					case 28:
						if (attackAnimating)
						{
							// After 1 second: reset the layer offset back to origin
							if (System.currentTimeMillis() - idleTimeMs > 1000L)
							{
								((TileGrid)renderer.mainLayer).originOffset[0] = attackOrigin[0];
								((TileGrid)renderer.mainLayer).originOffset[1] = attackOrigin[1];
								attackAnimating = false;
							}
							// Every 80 ms: shake the layer offset randomly
							else if (System.currentTimeMillis() - dialogTimeMs > 80L)
							{
								dialogTimeMs = System.currentTimeMillis();

								// Random offset within ±10 on each axis
								int shakeX = randomInRange(-10, 10);
								int shakeY = randomInRange(-10, 10);
								((TileGrid)renderer.mainLayer).originOffset[0] = attackOrigin[0] + shakeX;
								((TileGrid)renderer.mainLayer).originOffset[1] = attackOrigin[1] + shakeY;
							}
						}

						if (targetUnit != null)
						{
							if (screenState == 16 && player.pathData[8] == 0)
							{
								// The elapsed time is cut to a short, so it stays non-negative
								// only for gaps up to 32767 ms.
								waitTicks = (short)(System.currentTimeMillis() - menuTimeMs);

								// pathData[2] is the wait in ms after menuTimeMs before the turn
								// resolves.
								if (waitTicks >= player.pathData[2])
								{
									deathPending = false;

									// A negative attackType spawns entity 124 instead of playing a
									// turn.
									if (attackType > -1)
									{
										if (state != 4 && state != 5)
										{
											short animCode = attackType;

											if (playTurn())
											{
												setState((byte)4);
												playTrack((short)frameData[animCode]);
											}
										}
									}
									else
									{
										allocateEntity(
												(short)(renderer2.getX() >> 1),
												(short)(baseY - (battleMenu.height << 1) - hud.style),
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

						updateBattle(renderer2.getMask());
						// This break leaves only the switch, not stateTick, so the effect, blink,
						// flash and redraw timing below runs only in states 12, 15, 16, 17, 18,
						// 23, 25 and 28. Every other state skips it.
						break;
					case 17:
						break;
					case 26:
						if (introPending)
						{
							introPending = false;
							waitFrames(4000L);
							transition((byte)12);
						}

						break stateTick;
					case 27:
						loadGame();

						if (renderer != null)
						{
							transition((byte)36);
							renderer2.reset();
						}

						break stateTick;
					case 29:
						// Row layout of bufferTableB: [0] is the delay in ms (0 or less never
						// advances), [1] is the next state code, and [2] and [3] are compared
						// before collecting objects at [3].
						if (needRedraw && bufferTableB[currentPage][0] > 0 && System.currentTimeMillis() - cooldownMs > bufferTableB[currentPage][0])
						{
							if (bufferTableB[currentPage][3] > -1 && bufferTableB[currentPage][3] != bufferTableB[currentPage][2])
							{
								collectObjectsAt(bufferTableB[currentPage][3], true);
							}

							byte nextState2 = (byte)bufferTableB[currentPage][1];

							// Page 50 is the one state 42 sets on first start. It always leads to
							// state 5, whatever its row says.
							if (currentPage == 50)
							{
								transition((byte)5);
							}
							// Return to the previous screen
							else if (nextState2 == 0)
							{
								transition(lastState);
							}
							else if (nextState2 > 0)
							{
								transition(nextState2);
							}
							// Negative value: switch to that page
							else
							{
								needRedraw = false;
								// A negative code names a page, so -7 opens page 7 and restarts
								// its delay.
								currentPage   = (short)(-nextState2);
								cooldownMs = System.currentTimeMillis();
								renderer2.reset();
							}
						}

						break stateTick;
					case 31:
						// State 31 records lineCount and falls through into the shared scrolling
						// code. For 30 and 35, numlines keeps whatever 31 last set.
						numlines = lineCount;
					case 30:
					case 35:
						counter += bits;

						// Scrolled past the top row: move on to the next line
						if (counter < -(lineHeight << 1))
						{
							if (cursorPosition < lineBuffer.length() - numlines)
							{
								// With lineHeight 12, a counter below -24 gets 12 added back and
								// the cursor moves on one line.
								counter += lineHeight;
								cursorPosition++;
							}
							// Clamp: stop scrolling at the last row
							else
							{
								// Undo this pass's step so the text stays put at the end.
								counter -= bits;
							}
						}
						else if (counter > 2 && screenState == 31)
						{
							// Scroll back to the previous line
							if (cursorPosition > 0)
							{
								counter -= lineHeight;
								cursorPosition--;
							}
							// Clamp: stop scrolling at the first row
							else
							{
								counter -= bits;
							}
						}

						// Leave when the last line is reached
						if (cursorPosition == lineBuffer.length() - 1 && screenState != 31)
						{
							// State 31 never leaves here. States 30 and 35 return to lastState
							// once the cursor reaches the last line.
							transition(lastState);
						}

						renderer2.reset();

						try
						{
							Thread.sleep(40L);
						}
						catch (Exception tmpE)
						{
						}

						break stateTick;
					case 36:
					{
						// cachedTop falls by 10 every 40 ms, and once it is below 1 the game moves
						// to state 12.
						if (cachedTop < 1)
						{
							transition((byte)12);
							break stateTick;
						}

						if (System.currentTimeMillis() - energyStart > 40L)
						{
							cachedTop -= 10;
							energyStart  = System.currentTimeMillis();
						}

						short gename = (short)(System.currentTimeMillis() - lastFrameTime);

						if (gename > 50L)
						{
							renderer2.reset();
							lastFrameTime = System.currentTimeMillis();
						}

						break stateTick;
					}
					case 37:
					{
						// Mirror of state 36: cachedTop rises by 10 every 40 ms until it passes
						// cachedEnd by more than 10.
						if (cachedTop > cachedEnd + 10)
						{
							renderer2.reset();
							lastFrameTime = System.currentTimeMillis();
							transition((byte)12);
							break stateTick;
						}

						if (System.currentTimeMillis() - energyStart > 40L)
						{
							cachedTop += 10;
							energyStart = System.currentTimeMillis();
						}

						short gename = (short)(System.currentTimeMillis() - lastFrameTime);

						if (gename > 50L)
						{
							renderer2.reset();
							lastFrameTime = System.currentTimeMillis();
						}

						break stateTick;
					}
					case 42:
					{
						boolean saveOk = false;

						try
						{
							// Same name as CONFIG_STORE_NAME. The store holds one single-byte
							// record with id 1, and saveOk turns true only when that record had to
							// be added. Any exception leaves saveOk false and takes the text path.
							RecordStore saveStore = RecordStore.openRecordStore("c", true);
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
						}
						catch (Exception tmpE)
						{
						}

						if (saveOk)
						{
							currentPage = (short)50;
							transition((byte)29);
							break stateTick;
						}

						// State 30 returns to lastState when its text ends, so this leads on to
						// state 5.
						lastState = (byte)5;
						prepareText((short)40);
						transition((byte)30);
						break stateTick;
					}
					case 43:
						// Step playerStartOffset one unit toward exitOffset every 80 ms
						if (System.currentTimeMillis() - timestamps[animIndex] > 80L)
						{
							if (playerStartOffset[0] < exitOffset[0])
							{
								playerStartOffset[0]++;
							}
							else if (playerStartOffset[0] > exitOffset[0])
							{
								playerStartOffset[0]--;
							}

							if (playerStartOffset[1] < exitOffset[1])
							{
								playerStartOffset[1]++;
							}
							else if (playerStartOffset[1] > exitOffset[1])
							{
								playerStartOffset[1]--;
							}

							// On arrival the state switches to 12, but the final position is still
							// drawn in this pass.
							if (playerStartOffset[0] == exitOffset[0] && playerStartOffset[1] == exitOffset[1])
							{
								transition((byte)12);
							}

							((TileGrid)renderer.mainLayer).renderArea(
									playerStartOffset[0], playerStartOffset[1], scrollX, scrollY, viewWidth, viewHeight);
							renderer2.reset();
							timestamps[animIndex] = System.currentTimeMillis();
						}

						break stateTick;
					case 44:
						if (dialogMusic != null && dialogMusic.extra[0] != 0)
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
					if (System.currentTimeMillis() - timestamps[effectSlot] > 40L)
					{
						for (int i = 0; i < effectCount; i++)
						{
							if (activeEffects[i][2] != -1)
							{
								activeEffects[i][4]++;

								if (System.currentTimeMillis() - timestamps[activeEffects[i][6]] > 1000L)
								{
									short[] tmp = activeEffects[i];
									// The finished array moves to the end of the live range and is
									// kept for reuse. The effect swapped into slot i is first
									// advanced on the next 40 ms pass.
									freeSlot(tmp[6]);

									// Move the last active effect into this slot
									if (i != effectCount - 1)
									{
										activeEffects[i]  = activeEffects[effectCount - 1];
										activeEffects[effectCount - 1] = tmp;
									}

									effectCount--;
								}
							}
						}

						timestamps[effectSlot] = System.currentTimeMillis();
					}

					// Blink the objects in cacheMapA, shortening the interval each time until they are removed
					if (cacheMapA.size > 0)
					{
						Object[] keys = cacheMapA.objects;
						int  count = cacheMapA.size;

						for (int i = 0; i < count; i++)
						{
							ActorState actor = (ActorState)keys[i];

							if (System.currentTimeMillis() - actor.startTime > actor.timer)
							{
								if (actor.timer < 16L)
								{
									// remove the object from the grid
									cacheMapA.removeByObject(actor);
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

					// Toggle firstRun every 250 ms while flashing
					if (flashing)
					{
						if (System.currentTimeMillis() - flashStart > 250L)
						{
							firstRun = !firstRun;
							flashStart  = System.currentTimeMillis();
						}
					}
					else
					{
						firstRun = true;
					}

					// Cut to a short like the other elapsed values, so a gap over 32767 ms reads
					// as negative.
					short gename = (short)(System.currentTimeMillis() - lastFrameTime);

					if (gename > 50L)
					{
						// Scaled by 100, so a 60 ms gap gives 6000. Passes of 50 ms or less use
						// the fixed 5000.
						elapsedMs2 = (int)(100L * gename);
						renderer2.reset();
						lastFrameTime = System.currentTimeMillis();
					}
					else
					{
						elapsedMs2 = 5000;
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
					// Every scaledStat(10, 3) ms, this adds scaledStat(10, 6) to pathData[16],
					// capped at gridCells[8], then takes scaledStat(10, 4) damage.
					if (System.currentTimeMillis() - lastMoveTime > scaledStat((short)10, (short)3))
					{
						lastMoveTime = System.currentTimeMillis();
						short short_val = scaledStat((short)10, (short)6);
						player.pathData[16] += short_val;

						if (player.pathData[16] > gridCells[8])
						{
							player.pathData[16] = gridCells[8];
						}

						short short_val2 = scaledStat((short)10, (short)4);
						takeDamage(short_val2);
					}

					break;
				default:
					break;
				}
			}

			// ---- Handle one queued input event per pass ----
			results = popPair();

			// Only one event is handled per pass: type 1 goes to updateBits and every other type
			// to handleKeyEvent. States 3 and 4, which wait inside the pass, consume events
			// themselves.
			if (results != null)
			{
				if (results[1] == 1)
				{
					updateBits((int)results[0]);
				}
				else
				{
					handleKeyEvent((int)results[0]);
				}
			}
		}
	}

	/**
	 * Refreshes the display until the timeout elapses or a pressed key has been released.
	 *
	 * @param timeoutMSs Timeout in milliseconds
	 */
	private void waitFrames(long timeoutMSs)
	{
		boolean  waitFlag  = false;
		// hadKeys starts false, so keys held down on entry must be released before the wait can
		// end early.
		boolean hadKeys = false;
		enterTime = System.currentTimeMillis();

		while (System.currentTimeMillis() - enterTime < timeoutMSs && !waitFlag)
		{
			boolean hasKeys = false;
			boolean[] keyStates = renderer2.getMask();
			int axisCount = keyStates.length;

			for (int i = 0; i < axisCount; i++)
			{
				hasKeys |= keyStates[i];
			}

			// Done once keys were down on the previous pass and are all up now
			waitFlag = !hasKeys && hadKeys;
			// The wait ends on a release, not a press: keys down on one pass and none down on the
			// next.
			hadKeys = hasKeys;

			renderer2.reset();
		}
	}
}
