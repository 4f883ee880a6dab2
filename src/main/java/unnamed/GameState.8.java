package unnamed;

import com.quarotix.j2me.games.fourthseal.FourthSealMIDlet;
import javax.microedition.media.Player;

public final class GameState extends Painter implements Runnable, Listener {
  public static final char SEPARATOR_CHAR = '$';
  public static final char NBSP_CHAR = '¬';
  public static final byte ACTION_ATTACK = -25, ACTION_DEFEND = -26, ACTION_ITEM = -37,
      ACTION_ESCAPE = -127, ACTION_MAGIC = -4,
      ACTION_CANCEL = -2, ACTION_MENU = -9, ACTION_CANCEL2 = -10, ACTION_CONFIRM = -11;
  public static boolean paused2 = false;
  public static long elapsedTicks;
  public static final String LEFT_TAG = "a";
  public static final String CONFIG_STORE_NAME = "c";
  public static final String CUSTOM_LEVEL_PATH = "/custom.txt";
  public static boolean paused3 = false;
  public static byte state = 0;
  public static final short[] BASE_STAT_VALUES = new short[] {21, 44, 124, 14};
  public static byte[][] gridSnapshot = (byte[][]) null;
  public static short[] gameRules = null;
  public static short[][] boardTiles = (short[][]) null;
  public static byte[] levelData = null;
  public static byte[] loadBuffer = null;
  public static short[] columnCounts = null;
  public static short[][] conditionTable = (short[][]) null;
  public static short[][] itemTable = (short[][]) null;
  public static short[][][] frameTable = (short[][][]) null;
  public static short[] mapIndex = null;
  public static short[][] enemyTable = (short[][]) null;
  public static SceneBase renderer = null;
  public static TileGrid level = null;
  public static byte[][] cellFlagCopy = (byte[][]) null;
  public static ActorState player = null;
  public static TileMap2 heroSprite = null;
  public static short[][][] animationFrames = (short[][][]) null;
  public static byte[] flags = null;
  public static short[][] exitCells = (short[][]) null;
  public static boolean[] flags2 = null;
  public static ActorState[] activeUnits = null;
  public static ActorState targetUnit = null;
  public static byte activeCount2 = 0;
  public static short[][] itemLayer = (short[][]) null;
  public static short[][] altSequences = (short[][]) null;
  public static boolean[] blocked = null;
  public static boolean[] altSequenceActive = null;
  public static int cameraOffset = 0;
  public static short[] cooldowns = new short[2];
  public static GameState instance = null;
  public byte screenState = -1;
  public ResourceStore strings = null;
  public boolean finished = false;
  public static long fadeTimeMs = 0L;
  public static int scrollX = 0, scrollY = 0, viewWidth = 0, viewHeight = 0;
  public Sprite ambientMusic = null;
  public TileMap2 arrowSprite = null;
  public TileMap2 bannerSprite = null;
  public static TextLayer textRenderer = null;
  public static TextLayer hud = null;
  public static TextLayer largeTextRenderer = null;
  public static short[][] frameTable2 = (short[][]) null;
  public TileMap2 buttonPanel = null;
  public TileMap2 bannerPanel = null;
  public ProgressBar battleMenu = null;
  public short[] cursor = null;
  public Sprite backdrop = null;
  public static StringBuffer textBuffer = null;
  public Display2 renderer2 = null;
  public FourthSealMIDlet midlet = null;
  public Sprite backgroundImage = null;
  public static short[] commandBuf = new short[1];
  public static short[] slotKinds = null;
  public static short[] targetKinds = null;
  public static short[] gridCells = new short[9];
  public static short[] colCounts = null;
  public static short[] flagTable = null;
  public static short[][] activeEffects = (short[][]) null;
  public static int effectCount = 0;
  public static short[][] bufferTableA = (short[][]) null;
  public static short[][] bufferTableB = (short[][]) null;
  private static ShortKeyMap cacheMapA = new ShortKeyMap();
  private static ActorState[] deadActors = null;
  private static byte enemyCount = 0;
  private static byte deadCount = 0;
  private static GameObject[] cells = null;
  private static byte cellCount = 0;
  private static byte cellIndex = 0;
  private static Segment[] dialogs = null;
  private static byte dialogCount = 0;
  private static byte itemCount = 0;
  private static ShortKeyMap cacheMapB = null;
  private static ShortKeyMap activeIds = null;
  private static boolean flashing = false;
  private static short[][] colorTable = (short[][]) null;
  private static byte colorIndex = 0;
  private static short[][] altColorTable = (short[][]) null;
  private static byte queuedCount = 0;
  private static short[] paletteBuffer = null;
  private static ShortKeyMap cacheMapD = null;
  public static long[] timestamps = null;
  public static Player mediaPlayer = null;

  private static final boolean tickTimedEffects() {
    boolean changed = false;
    {
      short timer = player.pathData[14];
      if (timer > 0) {
        // Rule 43 field 6 is the interval in milliseconds. fadeTimeMs restarts at each tick, so at
        // most one point of pathData[14] is spent per call even if several intervals have passed.
        if (System.currentTimeMillis() - fadeTimeMs > getRuleValue((short) 43, (short) 6)) {
          fadeTimeMs = System.currentTimeMillis();
          player.pathData[14]--;
          applySkill((short) 43, false, (short) 1);
          // pathData[13] is clamped to the cap taken from frameTable[0][0] at index pathData[12].
          short limit = frameTable[0][0][player.pathData[12]];
          if (player.pathData[13] > limit) {
            player.pathData[13] = limit;
          }
          changed = true;
          // Flashing stops only once the value is back above a quarter of the cap, e.g. above 50
          // for a cap of 200.
          if (player.pathData[13] > limit >> 2) {
            flashing = false;
          }
        }
      }
    }
    return changed;
  }

  private static final void applySkill(short skill, boolean flag, short amount) {
    short entryCount = getRecordFlag(skill);
    short mode;
    // The skill is skipped when mode 1 is applied with flag set, or when mode 0 or 3 is applied
    // without it. Any other mode runs in both cases.
    if (!(((mode = getRuleValue(skill, (short) 5)) == 1 && flag) || (mode == 0 || mode == 3) && !flag)) {
      for (short entry = 0; entry < entryCount; entry = (short) (entry + 1)) {
        final short entryIndex = entry;
        boolean handled = false;
        short[] stats;
        short[] statTable;
        short statBase;
        // Each entry is 7 shorts: 0 is the target type (0 for the player, otherwise targetUnit), 1
        // the attribute, 3 the opcode, 4 the value, 5 the delay and 6 the stage.
        short targetType = getRecordSubValue(skill, entryIndex, (short) 0);
        short attr = getRecordSubValue(skill, entryIndex, (short) 1);

        if (targetType == 0) {
          statTable = colCounts;
          statBase = (stats = player.pathData)[12];
        } else {
          if (targetUnit == null) {
            // A target-side entry is skipped, not failed, when no unit is targeted.
            continue;
          }
          statTable = flagTable;
          statBase = 0;
          stats = targetUnit.pathData;
        }

        short baseValue = statTable[attr];
        {
          short opcode = getRecordSubValue(skill, entryIndex, (short) 3);
          short value = getRecordSubValue(skill, entryIndex, (short) 4);
          short stage = getRecordSubValue(skill, entryIndex, (short) 6);
          short delay = getRecordSubValue(skill, entryIndex, (short) 5);
          short slotNo;

          if (stage > 0) {
            final short ownerId = (targetType != 0 ? targetUnit : player).objectId;
            short[] slotData;

            // each effect slot is stored as 11 consecutive shorts
            if ((slotData = cacheMapD.getValues(ownerId)) != null) {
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
                  altColorTable[queuedCount][0] = slotNo;
                  altColorTable[queuedCount][1] = ownerId;
                  altColorTable[queuedCount][2] = 1;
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
                colorTable[colorIndex][0] = attr;
                colorTable[colorIndex][1] = opcode;
                // A one-stage effect stores its negated value together with the owner id.
                colorTable[colorIndex][2] = (short) -value;
                {
                  final short ownerId = (targetType != 0 ? targetUnit : player).objectId;
                  colorTable[colorIndex][3] = ownerId;
                  colorIndex++;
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
                  slotNo = (existing = cacheMapD.getValues(ownerId)) != null ? (short) (existing.length / 11 - 1) : 0;
                  slot[10] = slotNo;
                  cacheMapD.addValues(ownerId, slot);
                  altColorTable[queuedCount][0] = slotNo;
                  altColorTable[queuedCount][1] = ownerId;
                  altColorTable[queuedCount][2] = 0;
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
                    cacheMapD.addValues(ownerId, followUp);
                  }
                }
              }
            }

            // The effect is applied now only when it has no delay, when its delay is greater than
            // its stage, or for opcode 8.
            if (delay == 0 || delay > stage || opcode == 8) {
              short sign = amount;
              // Odd opcodes flip the sign and fall through to the even case below, so 1, 3, 5 and
              // 7 subtract what 0, 2, 4 and 6 add.
              switch (opcode) {
              case 1:
                sign *= -1;
              case 0: {
                // Subtracting from attribute 21 of a target goes through hurtActor rather than a
                // raw write.
                if (sign == -1 && attr == 21) {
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
                  stats[attr] += frameTable[0][baseValue][statBase] * value * sign / 100;
                } else {
                  short delta = (short) (stats[baseValue] * value * sign / 100);
                  if (sign == -1 && attr == 21) {
                    hurtActor(targetUnit, delta);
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
                    // For the player, a flat change lands in gridCells, not in pathData.
                    gridCells[baseValue] += delta;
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
                  gridCells[baseValue] += frameTable[0][baseValue][statBase] * value * sign / 100;
                } else {
                  stats[baseValue] += stats[baseValue] * value * sign / 100;
                }
                break;
              }
              case 8: {
                // Opcode 8 moves pathData[1] into pathData[18] and zeroes [1], [0] and tileZ. A
                // unit whose [1] is already 0 is left as is.
                if (targetUnit.pathData[1] != 0) {
                  targetUnit.pathData[18] = targetUnit.pathData[1];
                  targetUnit.pathData[1] = 0;
                  targetUnit.pathData[0] = 0;
                  targetUnit.tileZ = 0;
                }
                break;
              }
              }
              if (targetUnit != null) {
                hurtActor(targetUnit, (short) -1);
              }
              // Once the target's pathData[21] drops below 1, the remaining entries of this skill
              // are not applied.
              if (targetUnit != null && targetUnit.pathData[21] < 1) {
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
    frameTable2 = (short[][]) null;
    textBuffer = null;
    if (buttonPanel != null) {
      buttonPanel.onReset();
      buttonPanel = null;
    }
    if (backgroundImage != null) {
      backgroundImage.onReset();
      backgroundImage = null;
    }
    if (bannerPanel != null) {
      bannerPanel.onReset();
      bannerPanel = null;
    }
    if (arrowSprite != null) {
      arrowSprite.onReset();
      arrowSprite = null;
    }
    if (backdrop != null) {
      backdrop.onReset();
      backdrop = null;
    }
    if (cacheMapD != null) {
      cacheMapD.clear();
      cacheMapD = null;
    }
    cursor = null;
    backgroundImage = null;
    blocked = null;
    commandBuf = null;
    cursor = null;
    altSequences = (short[][]) null;
    cooldowns = null;
    altSequenceActive = null;
    activeEffects = (short[][]) null;
    timestamps = null;
    gridSnapshot = (byte[][]) null;
    slotKinds = null;
    targetKinds = null;
    animationFrames = (short[][][]) null;
    flags = null;
    exitCells = (short[][]) null;
    conditionTable = (short[][]) null;
    strings.onReset();
    midlet.exitGame();
    mediaPlayer = null;
  }

  public final void onKeyDown(final int key) {
    switch (screenState) {
    case 0: {
      // This is nine tenths of the display width, halved. A 240-wide display gives 240 / 10 * 9 /
      // 2 = 108.
      final int half = renderer2.getX() / 10 * 9 / 2;
      battleMenu.build((short) key, (short) half, (byte) 4, true, (byte) 100, (byte) 100, (byte) 100);
      transition((byte) 1);
      break;
    }

    case 13:
    case 40:
      battleMenu.onKeyDown(key);
      break;
    }
    // The reset runs after every key, whether or not the state handled it.
    renderer2.reset();
  }

  public final void onKeyUp(final int key) {
    battleMenu.setValue(key);
    renderer2.reset();
  }

  private static short allocateEntity(final short kind, final short source, final short target, final short value,
      final short flag) {
    // Returns the new row index, or -1 without writing anything when every row of activeEffects is
    // taken.
    if (effectCount < activeEffects.length) {
      activeEffects[effectCount][0] = kind;
      activeEffects[effectCount][1] = source;
      activeEffects[effectCount][2] = target;
      activeEffects[effectCount][4] = 0;
      activeEffects[effectCount][5] = flag;
      activeEffects[effectCount][3] = value;
      activeEffects[effectCount][6] = allocSlot();
      return (short) effectCount++;
    }
    return -1;
  }

  private static void clearBlockFlag() {
    if (player != null && player.pathData[9] != 0) {
      player.pathData[9] = 0;
    }
  }

  private boolean releaseScene() {
    if (ambientMusic != null) {
      ambientMusic.onReset();
      ambientMusic = null;
    }
    if (bannerSprite != null) {
      bannerSprite.onReset();
      bannerSprite = null;
    }
    System.gc();
    // Reports whether a level is still loaded after the scene assets are released.
    final boolean loaded = level != null;
    return loaded;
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
      if (renderer != null) {
        renderer.onReset();
      }
      renderer = null;
    }
    if (buttonPanel != null) {
      buttonPanel.onReset();
      buttonPanel = null;
    }
    if (arrowSprite != null) {
      arrowSprite.onReset();
      arrowSprite = null;
    }
    if (backdrop != null) {
      backdrop.onReset();
      backdrop = null;
    }
    if (bannerPanel != null) {
      bannerPanel.onReset();
      bannerPanel = null;
      // Assumes backgroundImage is set whenever bannerPanel is.
      backgroundImage.onReset();
      backgroundImage = null;
    }
    deadActors = null;
    cells = null;
    dialogs = null;
    if (activeIds != null) {
      activeIds.clear();
    }
    activeIds = null;
    if (cacheMapB != null) {
      cacheMapB.clear();
    }
    cacheMapB = null;
    if (cacheMapA != null) {
      cacheMapA.clear();
    }
    cacheMapA = null;
    animationFrames = (short[][][]) null;
    flags = null;
    exitCells = (short[][]) null;
    activeUnits = null;
    blocked = null;
    altSequenceActive = null;
    cellFlagCopy = (byte[][]) null;
    colorTable = (short[][]) null;
    colorIndex = 0;
    altColorTable = (short[][]) null;
    queuedCount = 0;
    paletteBuffer = null;
    if (cacheMapD != null) {
      cacheMapD.clear();
    }
    cacheMapD = null;
    gameRules = null;
    boardTiles = (short[][]) null;
    levelData = null;
    columnCounts = null;
    loadBuffer = null;
    itemTable = (short[][]) null;
    frameTable = (short[][][]) null;
    mapIndex = null;
    enemyTable = (short[][]) null;
    itemLayer = (short[][]) null;
    altSequences = (short[][]) null;
    bufferTableA = (short[][]) null;
    bufferTableB = (short[][]) null;
    // Visits string indices 2..252, the same range that initLevel links with linkRecord(2, 252).
    for (short index = 2; index < 253; index = (short) (index + 1)) {
      final short current = index;
      instance.strings.getStringIndex(current);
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
    final int pos = getRecordOffset(record) + offset;
    return gameRules[pos];
  }

  /**
   * Record 0 is special-cased at index 10, the same slot that getRecordOffset(0) + 9 gives.
   */
  private static short getRecordFlag(final short record) {
    final int pos;
    final short value;
    if (record == 0) {
      pos = 10;
      value = gameRules[pos];
    } else {
      final int pos2 = getRecordOffset(record) + 9;
      pos = pos2;
      value = gameRules[pos];
    }
    return value;
  }

  /**
   * Entry e of the record starts at offset + 10 + e * 7, and sub picks a field within those 7
   * shorts.
   */
  private static short getRecordSubValue(final short record, final short entry, final short sub) {
    int idx = getRecordOffset(record) + 9 + 1;
    if (entry > 0) {
      idx += entry * 7;
    }
    return gameRules[idx + sub];
  }

  private static short getRecordEntry(final short record, final short offset) {
    int base;
    final int pos;
    short value;
    // The result lands offset shorts past the tail count, so offset 1 reads the m field.
    pos = ((base = getRecordOffset(record) + 9 + 2) + getRecordFlag(record) * 7) + getRecordLength(record) * 1 + 1
        + offset;
    value = gameRules[pos];
    return value;
  }

  /**
   * Returns L, the short right after the last entry.
   */
  private static short getRecordLength(final short record) {
    final int pos, factor;
    final short value;
    final int unusedA;
    final int unusedB;
    unusedA = 0;
    unusedB = 0;
    if (record == 0) {
      pos = 1;
      factor = 10 + gameRules[10] * 7;
    } else {
      final int base = getRecordOffset(record) + 9;
      pos = base + 1;
      factor = getRecordFlag(record) * 7;
    }
    value = gameRules[pos + factor];
    return value;
  }

  private static short getRecordTypeValue(final short record) {
    final int pos, offset;
    final short value;
    final int unusedA;
    final int unusedB;
    unusedA = 0;
    unusedB = 0;
    // Both branches land on the tail count c of the record.
    if (record == 0) {
      pos = 1;
      offset = 11 + gameRules[10] * 7 + getRecordLength(record) * 1;
    } else {
      final int base = getRecordOffset(record) + 9;
      pos = base + getRecordFlag(record) * 7 + getRecordLength(record) * 1;
      offset = 2;
    }
    value = gameRules[pos + offset];
    return value;
  }

  /**
   * Returns the tail's m field, or 0 when the record has no tail.
   */
  private static short getRecordLinkValue(final short record) {
    final int pos, unusedA;
    final short value;
    unusedA = 0;
    if (record == 0) {
      pos = 1 + (11 + gameRules[10] * 7 + getRecordLength(record) * 1);
      if (gameRules[pos] > 0) {
        value = gameRules[pos + 2];
      } else {
        value = 0;
      }
    } else {
      if (gameRules[pos = getRecordOffset(record) + 9 + 2 + getRecordFlag(record) * 7 + getRecordLength(record)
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
  public static short[] readShortArray(final short record) {
    short[] values = null;
    final short count;
    int idx = getRecordOffset(record) + 9 + getRecordFlag(record) * 7 + getRecordLength(record) * 1 + 2;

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
  public static short[] readShortArrayAt(final short record) {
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
    final int unusedA;
    final int unusedB;
    unusedA = 0;
    unusedB = 0;
    if (record == 0) {
      pos = 1;
      offset = 11 + gameRules[10] * 7 + getRecordLength(record) * 1;
    } else {
      final int base = getRecordOffset(record) + 9 + 2 + getRecordFlag(record) * 7;
      pos = base;
      offset = getRecordLength(record) * 1;
    }
    value = gameRules[pos + offset];
    return value;
  }

  private static short getRecordIndexedValue(final short record, final short entry, final short sub) {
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

  private static boolean loadLevel(final short screen, final int sx, final int sy, final int viewport,
      final int height, final Listener listener) {
    LevelLoader loader;

    boolean loaded = false;
    System.gc();
    // A screen whose record is not persistent loads nothing and returns false.
    if (instance.strings.isPersistent(screen)) {
      renderer = (SceneBase) instance.strings.loadRecord(screen, false);
      // The loader's own listener is cleared, and progress is reported to the given listener
      // instead.
      renderer.loader.setListener((Listener) null);
      listener.onKeyUp(0);

      (loader = (LevelLoader) renderer.loader).loadResources(listener, true, true, true, (byte) 3, (byte) 10);
      renderer.build();
      level = (TileGrid) renderer.subLayers[0];
      scrollX = sx;
      scrollY = sy;
      viewWidth = viewport;
      viewHeight = height;
      // A quarter of the tile width, i.e. half of halfTileWidth.
      cameraOffset = level.halfTileWidth >> 1;
      listener.onKeyDown(5);
      listener.onKeyUp(4);
      initLevel();
      listener.onKeyUp(5);
      loaded = true;
    }
    final boolean copy = loaded;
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
            player.positionA[0] = (short) col;
            player.positionA[1] = (short) row;
            found = true;
            break;
          }
        }
        if (found) {
          break;
        }
      }
    } else {
      player.positionA[0] = x;
      player.positionA[1] = y;
    }
    System.arraycopy(level.cellToScreen((int) player.positionA[0], (int) player.positionA[1]), 0, player.positionB,
        0, 2);
    // objectId is the id returned by level.addObject; applySkill keys cacheMapD effect slots on
    // it.
    player.objectId = (short) level.addObject(player, true);
    player.facing = 0;
    updateLevelView();
  }

  private static void updateLevelView() {
    final TileGrid grid;
    (grid = (TileGrid) renderer.mainLayer).renderArea(player.positionA[0] - 1, player.positionA[1] - 1, scrollX,
        scrollY, viewWidth, viewHeight);
  }

  private static void initLevel() {
    final GameObject[] found = renderer.findByType((short) 1);
    TileMap2[] tileMaps = null;
    if (found != null) {
      tileMaps = new TileMap2[found.length];
      for (int i = 0; i < found.length; i++) {
        tileMaps[i] = (TileMap2) found[i];
      }
    }
    // Setup runs only when no player exists. unloadLevel clears player, so this happens after
    // every unload.
    if (player == null) {
      setupLevel(tileMaps);
      setState((byte) 0);
      player.initState();
      setSoundVolume((short) 12);
    }
    if (tileMaps != null) {
      for (int i = 0, length = tileMaps.length; i < length; i++) {
        final TileMap2 tileMap;
        (tileMap = tileMaps[i]).computePercents(20);

      }
    }
    player.actorMap.removeAt(20);
    instance.strings.linkRecord((short) 2, (short) 252);
    cellFlagCopy = (byte[][]) null;
    // Each row is copied separately, so later writes to level.cellFlags leave the copy unchanged.
    cellFlagCopy = new byte[level.cellFlags.length][level.cellFlags[0].length];
    for (int i = 0; i < level.cellFlags.length; i++) {
      System.arraycopy(level.cellFlags[i], 0, cellFlagCopy[i], 0, level.cellFlags[i].length);
    }
    System.gc();
    buildTileIndex();
    resetGhostPositions();
    deadActors = new ActorState[level.actorSlots.count];
    enemyCount = 0;
    deadCount = 0;
    cells = new GameObject[level.objectSlots.count];
    cellCount = 0;
    cellIndex = 0;
    dialogs = new Segment[level.objectSlots.count];
    itemCount = 0;
    dialogCount = 0;
    activeIds = new ShortKeyMap(true, false);
    cacheMapB = new ShortKeyMap(true, false);
    cacheMapA = new ShortKeyMap();
    activeUnits = new ActorState[20];
    // gamerules.bin is read only while gameRules is null, which unloadLevel makes it again.
    if (gameRules == null) {
      new GameData();
      GameData.loadLevelData(instance.getClass().getResourceAsStream("/gamerules.bin"), null);
    }
    short count;
    // gameRules[0] is the record count, so each array holds one flag per record.
    blocked = new boolean[count = readRuleCount()];
    altSequenceActive = new boolean[count];
    resetSequence();
    colorTable = new short[10][4];
    colorIndex = 0;
    altColorTable = new short[10][3];
    queuedCount = 0;
    paletteBuffer = new short[11];
    // applySkill reads cacheMapD without a null check, so it must exist before any skill runs.
    cacheMapD = new ShortKeyMap(true, false);
    loadMusic();
  }
}
