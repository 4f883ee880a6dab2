package unnamed;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseCanvas implements Runnable, Listener
{

	public static final byte ACTION_ATTACK = -25;
	public static final byte ACTION_DEFEND = -26;
	public static final byte ACTION_MAGIC = -4;
	public static final byte ACTION_CANCEL = -2;
	public static final byte ACTION_MENU = -9;
	public static final byte ACTION_CANCEL2 = -10;
	public static final byte ACTION_CONFIRM = -11;

	public static final char SEPARATOR_CHAR = '$';
	public static final char NBSP_CHAR = '\u00AC';

	public static boolean paused2 = false;
	public static long elapsedTicks;

	public static final String LEFT_TAG = "a";
	public static final String CONFIG_STORE_NAME = "c";
	public static final String URL_FILE = "/url.txt";

	public static boolean paused3 = false;

	public static int levelNumber = 1;
	public static byte state = 0;
	public static byte lastMode = 0;

	public static short[][] boardTiles = null;

	public static byte[] levelData = null;
	public static short[][] activeConditions = null;
	public static byte activeCount = 0;

	public static short[][] itemTable = null;

	public static short[][][] frameTable = null;

	public static Level2 level = null;
	public static GameObject2 player = null;
	public static boolean[] flags2 = null;
	public static byte[] buffer = null;
	public static byte difficulty = 0;

	public static byte[] equipSlots = new byte[3];
	public static byte activeSlot = -1;
	public static GameObject2[] activeUnits = null;
	public static GameObject2 targetUnit = null;
	public static byte heroIndex = -1;
	public static byte activeCount2 = 0;
	public static short attackType = -3;
	public static Segment dialog = null;
	public static byte attackType2 = 0;
	public static boolean attackIsMelee;
	public static GameState instance = null;

	public byte screenState = -1;
	public byte lastState = -1;
	public boolean activeFlag = false;
	public static long blinkTimeMs = 0L;
	public static long lastMoveTime = 0L;
	public static int viewWidth = 0;
	public static int viewHeight = 0;
	public byte introPhase = 0;
	public byte menuRow = 0;
	public static Cursor hud = null;
	/** 183 marks the sound option as on, 182 as off */
	public static short[][] frameTable2 = null;
	public boolean[][] menuItemEnabled = null;
	public BattleMenu battleMenu = null;
	public short[] cursor = null;
	public Viewport renderer2 = null;
	public int activeSlot2 = 0;
	public static boolean blinkOn2;

	public static long startTime = System.currentTimeMillis();
	public static short[][] activeEffects = null;
	public boolean exiting = false;

	public static boolean autoAdvance = false;

	private static boolean dead = false;

	private boolean blinkOn3 = true;
	private long idleStart;

	private static boolean pressedUp = false;
	private static boolean midiLoaded = false;
	public static boolean needRedraw = false;
	public static long cooldownMs = 0L;

	public static boolean battleActive = false;
	public static short counter = 0;
	public static short bits = 0;

	public static long[] timestamps = null;

	public static short confirmKey = 0;

	public static boolean musicOn = true;
	public static boolean doubleDamage = false;
	public static Player mediaPlayer = null;
	public static boolean musicAvailable = true;
	public static boolean levelCleared = false;
	public static byte previousKeyState = -1;

	/**
	 * Routes one key by screenState; menu screens take key 5 as selecting the highlighted entry,
	 * while other keys move the highlight within the bounds given to adjustIndex. Nothing runs
	 * once dead is set, and then previousKeyState is left unchanged too.
	 */
	private void handleKeyEvent(int key) {
		if (dead) {
			return;
		}
		// This first pass only guards the menu screens whose entries are looked up in
		// menuItemEnabled[menuRow][introPhase].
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
			if (key == 5 && !menuItemEnabled[menuRow][introPhase]) {
				return;
			}
			break;
		default:
			break;
		}

		switch (screenState) {
		case 5:
			if (activeFlag) {
				if (key == 5) {
					switch (introPhase) {
					case 0:
						transition((byte) 6);
						break;
					case 1:
						// The flag is read before it is flipped, so the player is only stopped
						// when music was on.
						if (musicAvailable && frameTable2[0][1] == 183) {
							try {
								mediaPlayer.stop();
							} catch (MediaException e) {}
						}
						// Both cells are written together so the two copies of the sound flag stay
						// in step.
						if (frameTable2[0][1] == 183) {
							frameTable2[0][1] = 182;
							frameTable2[4][3] = 182;
							break;
						}
						frameTable2[0][1] = 183;
						frameTable2[4][3] = 183;
						if (musicAvailable && frameTable2[0][1] == 183) {
							try {
								// levelCleared records that the file was loaded once; later
								// turn-ons restart the existing player rather than loading it
								// again.
								if (!levelCleared) {
									playMidi("/midi_el_cuartosello.mid");
									levelCleared = true;
								} else {
									mediaPlayer.start();
								}
							} catch (MediaException e) {}
						}
						break;
					case 2:
						prepareText((short) 139);
						counter = 0;
						transition((byte) 31);
						break;
					case 3:
						prepareText((short) 40);
						bits = -2;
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
					// The bounds passed to adjustIndex match the introPhase cases handled above:
					// entries 0 to 5 here, 0 to 3 on screen 6, and 1 to 2 when the lower bound is
					// 1.
					adjustIndex(key, (byte) 6, (byte) 0);
				}
				renderer2.reset();
			}
			break;

		case 6:
			if (key == 5) {
				switch (introPhase) {
				case 0:
					if (musicAvailable) {
						try {
							mediaPlayer.stop();
						} catch (MediaException e) {}
					}
					battleMenu.setSelection(0);
					transition((byte) 27);
					break;
				case 1:
				case 2:
					// Entry 2 sets doubleDamage, then shares the new-game path of entry 1.
					if (introPhase == 2) {
						doubleDamage = true;
					}
					// remove the saved game
					RecordStore store = null;
					try {
						// The store is opened without creating it, so when it is absent this
						// throws, store stays null and deleteRecordStore is skipped.
						store = RecordStore.openRecordStore("a", false);
						store.deleteRecord(1);
					} catch (Exception e) {
					} finally {
						if (store != null) {
							try {
								store.closeRecordStore();
								// The store is closed before it is deleted, since MIDP will not
								// delete a record store that is still open; any failure is
								// ignored.
								RecordStore.deleteRecordStore("a");
							} catch (Exception e) {}
						}
					}
					battleMenu.setSelection(0);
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
			renderer2.reset();
			break;

		case 7:
			if (key == 5) {
				switch (introPhase) {
				case 1:
					// When the menu was reached from screen 5, this restarts instead of saving and
					// exiting.
					if (lastState == 5) {
						restartGame();
						break;
					}
					saveProgress();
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
			renderer2.reset();
			break;

		case 8:
			if (key == 5) {
				switch (introPhase) {
				case 0:
					if (frameTable2[menuRow][0] == 183) {
						frameTable2[menuRow][0] = 182;
						frameTable2[4][3] = 182;
						break;
					}
					frameTable2[menuRow][0] = 183;
					frameTable2[4][3] = 183;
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
			renderer2.reset();
			break;

		case 9:
			navigateList(key, false);
			renderer2.reset();
			break;

		case 10:
			// Keys are ignored on this screen until battleActive is set.
			if (battleActive) {
				if (key == 9) {
					transition((byte) 9);
				}
				renderer2.reset();
			}
			break;

		case 11:
			if (midiLoaded) {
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
				if (player.moveState == 0 && state == 0) {
					// look for a segment on the four neighbouring cells
					int direction = 0;
					while (direction < 4 && dialog == null) {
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
						Object[] objs = level.getEntitiesAt(x, y);
						byte cell = -1;
						int index = 0;
						while (index < objs.length) {
							GameObject obj;
							if (objs[index] == null || (obj = (GameObject) objs[index]).objectType != 4) {
								index++;
								continue;
							}
							dialog = (Segment) obj;
							// Only cell flags 5, 6, 7, 12 and 13 keep the segment; any other flag
							// sets cell to -1, and the segment is dropped below so the next
							// direction is tried.
							switch (cell = level.cellFlags[y][x]) {
							case 5:
								attackType2 = 0;
								break;
							case 6:
							case 12:
								attackType2 = 1;
								break;
							case 7:
							case 13:
								attackType2 = 2;
								break;
							default:
								cell = -1;
								break;
							}
							attackIsMelee = false;
							// Flags 5 to 7 are melee; 12 and 13 are not.
							switch (cell) {
							case 5:
							case 6:
							case 7:
								attackIsMelee = true;
								break;
							default:
								break;
							}
							break;
						}
						if (cell != -1) {
							break;
						}
						dialog = null;
					}
					if (dialog != null) {
						player.attributes[9] = 0;
						transition((byte) 25);
						setState((byte) 6);
					}
				}
				break;
			case 3:
				tickTimedEffects();
				break;
			case 5:
				// attributes[9] == 2 blocks attacking. With one unit nearby it is targeted
				// directly; with several, screen 17 chooses one starting at index 0.
				if (player.moveState == 0 && state == 0 && player.attributes[9] != 2) {
					collectNearbyUnits((short) -1);
					if (activeCount2 > 0) {
						lastMoveTime = System.currentTimeMillis();
						if (activeCount2 == 1) {
							targetUnit = activeUnits[0];
							if (player.attributes[8] == 0) {
								transition((byte) 18);
								setState((byte) 2);
							} else if (player.attributes[5] > 0) {
								player.facing = directionTo(player, targetUnit);
								player.actionStart = System.currentTimeMillis();
								setState((byte) 7);
							}
						} else {
							heroIndex = 0;
							transition((byte) 17);
						}
					} else if (player.attributes[8] == 1) {
						drawHeader();
					}
				}
				break;
			case 7:
				if (hasCondition((byte) 3, (byte) 2) && player.attributes[5] > 0) {
					// attributes[8] toggles between 0 and 1 only while the condition holds and
					// attributes[5] is positive.
					player.attributes[8] = player.attributes[8] == 1 ? (short) 0 : (short) 1;
				}
				break;
			case 9: {
				// The toggle is refused while any other entity has attributes[0] of 1, 3, 4 or 5.
				int busy = 0;
				int n = level.entities.count;
				Object[] objs = level.entities.items;
				for (int u = 0; u < n; u++) {
					GameObject2 e;
					short d;
					if ((e = (GameObject2) objs[u]) != player
							&& ((d = e.attributes[0]) == 3 || d == 4 || d == 1 || d == 5)) {
						busy = 1;
						break;
					}
				}
				if (hasCondition((byte) 0, (byte) 6) && busy == 0) {
					player.attributes[9] = player.attributes[9] == 1 ? (short) 0 : (short) 1;
					blinkOn3 = true;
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
			// difficulty counts the entries in buffer, and activeSlot -1 means none is selected.
			// It is reset to 0 whenever the list is not empty.
			if (activeSlot == -1 && difficulty > 0) {
				activeSlot = 0;
			}
			switch (key) {
			case 1:
				transition((byte) 9);
				break;
			case 3:
				transition((byte) 22);
				break;
			case 4:
				if (difficulty > 1 && activeSlot > 0) {
					activeSlot--;
				}
				break;
			case 5:
				if (difficulty > 0) {
					// move the selected entry into its slot, swapping out any occupant
					byte slotVal = activeSlot;
					byte e = buffer[slotVal];
					short poolEntity = itemTable[e][4];
					// Example: with buffer {4,7,9}, a count of 3 and slot 1, entry 7 fills its
					// empty slot, buffer becomes {4,9}, the count drops to 2 and activeSlot to 0.
					// equipSlots has 3 entries, so itemTable[e][4] must be 0 to 2.
					if (equipSlots[poolEntity] == -1) {
						equipSlots[poolEntity] = e;
						difficulty--;
						for (int u = slotVal; u < difficulty; u++) {
							buffer[u] = buffer[u + 1];
						}
						activeSlot--;
					} else if (difficulty > 0) {
						// The refreshStats(-1) call is made before the swap and is paired with the
						// refreshStats(1) call after it; an empty slot gets only the second one.
						refreshStats((short) -1);
						buffer[slotVal] = equipSlots[poolEntity];
						equipSlots[poolEntity] = e;
					}
					clearSpawns(player.kind);
					updateStats(false);
					if (hasCondition((byte) 1, (byte) 5)) {
						applySkill((short) 9, false, (short) -2);
					}
					refreshStats((short) 1);
					renderer2.reset();
				}
				break;
			case 6:
				if (difficulty > 1 && activeSlot < difficulty - 1) {
					activeSlot++;
				}
				break;
			case 7:
				prepareText((short) 139);
				counter = 0;
				transition((byte) 31);
				bits = -2;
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
			if (activeSlot > -1) {
				activeSlot2 = buffer[activeSlot];
			}
			renderer2.reset();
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
			renderer2.reset();
			break;

		case 17:
			switch (key) {
			case 4:
				// Selection wraps at both ends: with 3 units, left from 0 goes to 2 and right from
				// 2 goes to 0.
				heroIndex--;
				if (heroIndex == -1) {
					heroIndex = (byte) (activeCount2 - 1);
				}
				break;
			case 5:
				targetUnit = activeUnits[heroIndex];
				// When attributes[8] is 0, a target more than one cell away is approached first,
				// and an adjacent one is attacked. Otherwise attributes[5] must be positive, or
				// play returns to screen 12.
				if (player.attributes[8] == 0) {
					if (manhattanDistance(targetUnit.position[0], targetUnit.position[1], player.position[0],
							player.position[1]) > 1 && player.attributes[8] != 1) {
						transition((byte) 18);
						setState((byte) 2);
						break;
					}
					player.facing = directionTo(player, targetUnit);
					transition((byte) 15);
					setState((byte) 4);
					player.attributes[8] = 0;
					break;
				}
				if (player.attributes[5] > 0) {
					transition((byte) 16);
					setState((byte) 7);
					player.facing = directionTo(player, targetUnit);
					break;
				}
				setState((byte) 0);
				instance.transition((byte) 12);
				break;
			case 6:
				heroIndex++;
				if (heroIndex == activeCount2) {
					heroIndex = 0;
				}
				break;
			default:
				break;
			}
			// The blink timer restarts so the new highlight shows at once.
			blinkTimeMs = System.currentTimeMillis();
			blinkOn2 = true;
			renderer2.reset();
			break;

		case 19:
			if (key == 5) {
				switch (introPhase) {
				case 0:
					transition((byte) 15);
					break;
				case 1:
					instance.transition((byte) 17);
					break;
				case 2:
					if (tickTimedEffects()) {
						transition((byte) 15);
					}
					break;
				case 3: {
					blinkOn3 = true;
					idleStart = System.currentTimeMillis();
					// attributes[9] = 2 blocks the attack key, and every other entity's
					// attributes[0] is cleared.
					player.attributes[9] = 2;
					int n = level.entities.count;
					Object[] objs = level.entities.items;
					for (int u = 0; u < n; u++) {
						if (objs[u] != player) {
							((GameObject2) objs[u]).attributes[0] = 0;
						}
					}
					startTime = System.currentTimeMillis();
					transition((byte) 12);
					if (player.moveState == 0) {
						player.stepX = 0;
						player.stepY = 0;
						setState((byte) 0);
					}
					break;
				}
				case 4:
					instance.transition((byte) 14);
					break;
				case 5:
					prepareText((short) 139);
					counter = 0;
					transition((byte) 31);
					break;
				case 6:
					if (targetUnit != null && targetUnit.attributes[0] == 5) {
						targetUnit.attributes[0] = 0;
					}
					transition((byte) 12);
					// States other than 0, 2 and 3 return to lastMode, and state 2 continues as
					// state 1.
					if (state != 0 && state != 3 && state != 2) {
						setState(lastMode);
						break;
					}
					if (state == 2) {
						setState((byte) 1);
						break;
					}
					setState((byte) 0);
					player.stepX = 0;
					player.stepY = 0;
					break;
				default:
					break;
				}
				// This leaves the screen without calling adjustIndex or reset.
				break;
			}
			adjustIndex(key, (byte) 7, (byte) 0);
			renderer2.reset();
			break;

		case 20:
			if (key == 5) {
				switch (introPhase) {
				case 0:
					transition(lastState);
					break;
				case 1: {
					clearEffects();
					// The effect is centred horizontally and raised by hud.yOffset; its timestamp
					// is then pushed 1000 ms later.
					short effect = addEffect((short) (viewWidth >> 1), (short) ((viewHeight >> 1) - hud.yOffset),
							(short) 134, (short) 0, (short) 2);
					timestamps[activeEffects[effect][6]] += 1000L;
					transition(lastState);
					break;
				}
				case 2:
					transition((byte) 14);
					break;
				case 3:
					if (frameTable2[0][1] == 183) {
						frameTable2[0][1] = 182;
						frameTable2[4][3] = 182;
						if (musicAvailable && frameTable2[0][1] == 183) {
							pauseMusic();
						}
						break;
					}
					frameTable2[0][1] = 183;
					frameTable2[4][3] = 183;
					if (musicAvailable && frameTable2[0][1] == 183) {
						resumeMusic();
					}
					break;
				case 4:
					prepareText((short) 139);
					counter = 0;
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
			renderer2.reset();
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
			renderer2.reset();
			break;

		case 24:
			if (key == 5) {
				switch (introPhase) {
				case 1:
					battleMenu.setSelection(0);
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
			renderer2.reset();
			break;

		case 29:
			// cooldownMs is cleared only when the previous key was also handled on screen 29 and
			// needRedraw is set.
			if (previousKeyState == 29 && needRedraw) {
				int xx = 0;
				cooldownMs = 0L;
			}
			break;

		case 30:
			// The shift is arithmetic: bits starts at -2, becomes -1 and then stays -1.
			bits >>= 1;
			if (key == 5) {
				transition((byte) 5);
			}
			break;

		case 31:
			bits = 0;
			// Keys 2 and 8 keep the text open; any other key closes it, to screen 9, screen 14 or
			// lastState in that order of checks.
			if (key == 5 || key != 2 && key != 8) {
				if (pressedUp) {
					transition((byte) 9);
				} else if (midiLoaded) {
					transition((byte) 14);
				} else {
					transition(lastState);
				}
			}
			renderer2.repaint();
			break;

		case 33:
			if (key == 5) {
				switch (introPhase) {
				case 1:
					if (autoAdvance) {
						short col = cursor[0];
						short row = cursor[1];
						// activeConditions needs a free row at activeCount.
						activeConditions[activeCount][0] = col;
						activeConditions[activeCount][1] = row;
						activeConditions[activeCount++][2] = player.attributes[12];
						short tile = cursor[0];
						// skip to the next non-negative entry of this tile
						do {
							levelData[tile]++;
						} while (levelData[tile] < boardTiles[tile].length && boardTiles[tile][levelData[tile]] < 0);
						autoAdvance = false;
						clearSpawns(player.kind);
						updateStats(true);
						short frameIndex = player.attributes[12];
						short frame = frameTable[0][0][frameIndex];
						player.attributes[13] = frame;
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
			renderer2.reset();
			break;

		case 34:
			if (key == 5) {
				switch (introPhase) {
				case 1:
					musicOn = true;
					break;
				case 2:
					musicOn = false;
					break;
				default:
					break;
				}
				// Music stops before screen 27 whichever choice was made.
				if (musicAvailable && frameTable2[0][1] == 183) {
					try {
						mediaPlayer.stop();
					} catch (MediaException e) {}
				}
				transition((byte) 27);
			} else {
				adjustIndex(key, (byte) 3, (byte) 1);
			}
			renderer2.reset();
			break;

		case 35:
			if (key == 5) {
				transition((byte) 4);
			}
			bits >>= 1;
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
		previousKeyState = screenState;
	}

}
