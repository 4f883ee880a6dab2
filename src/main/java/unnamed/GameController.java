package unnamed;
import java.util.Random;

/**
 * Core game controller: target collection, attack resolution and the
 * per-frame update of the player and the other actors on the level.
 */
public final class GameController extends BaseCanvas implements Runnable, InputReceiver {
    public static final byte ACTION_ATTACK = -25;
    public static final byte ACTION_DEFEND = -26;
    public static final byte ACTION_ITEM = -37;
    public static final byte ACTION_MAGIC = -4;
    public static final byte ACTION_CANCEL = -2;
    public static final byte ACTION_MENU = -9;
    public static final byte ACTION_CONFIRM = -11;

    /** Character separating encoded value fields */
    public static final char SEPARATOR_CHAR = '$';
    public static final char NBSP_CHAR = '\u00ac';

    public static boolean flag = false;
    public static final String CODE_B = "b";
    public static final String CODE_C = "c";
    public static final String URL_FILE = "/url.txt";
    public static final String KEY_PARAM = "?key=";
    public static boolean paused = false;

    // ==================== GAME STATE ====================
    /** Current game state code */
    public static byte state = 0;
    /** Message ids shown for each hit outcome */
    public static final short[] BASE_STAT_VALUES = {21, 44, 124, 14};
    public static int frameCounter = 0;

    // ==================== GAME VARS ====================
    /** Item attribute table [item][attributes] */
    public static short[][] itemTable = (short[][]) null;
    public static Renderer renderer = null;
    public static Level level = null;
    /** Player (Hero) */
    public static ActorState player = null;
    public static ImageManager assets = null;
    public static boolean[] flags2 = null;
    public static byte difficulty = 0;
    /** Equipped item indices */
    public static byte[] equipSlots = new byte[3];
    public static int elapsedMs2;
    /** Units collected as targets of the current action */
    public static ActorState[] activeUnits = null;
    /** Last attacked enemy */
    public static ActorState targetUnit = null;
    /** Amount of collected units */
    public static byte activeCount2 = 0;
    public static short attackType = -3;
    /** Whether the attack type may expand into a list of skills */
    public static boolean comboEnabled = false;
    public static Random random = new Random();
    /** Outcome of the last roll: [kind, amount] */
    public static short[] cooldowns = new short[2];
    public static GameController instance = null;
    public byte screenState = -1;
    public static long sineIndex = 0L;
    public static boolean glowFlag = false;
    public static int[] shakeFX = new int[2];
    public static FontRenderer textRenderer = null;
    public static FontRenderer hud = null;
    public static StringBuffer textBuffer = null;
    public static short fadeLevel = 0;
    public static short[] commandBuf = new short[1];
    /**
     * gridCells[0] caps player stat 13, and gridCells[1]..[2] bound the base hit roll.
     */
    public static short[] gridCells = new short[9];
    private static boolean dead = false;
    private static boolean attackStarted = false;
    private static short[][] colorTable = (short[][]) null;
    private static byte colorIndex = 0;
    private static short[][] altColorTable = (short[][]) null;
    private static byte queuedCount = 0;
    private static short[] paletteBuffer = null;
    private static MultiHashTable cacheMapD = null;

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
            int maxX = player.positionA[0] + range + 1;
            for (int x = player.positionA[0] - range; x <= maxX; x++) {
                if (x < 0)
                    continue;
                if (x > level.terrain[0].length)
                    break;
                int maxY = player.positionA[1] + range + 1;
                for (int y = player.positionA[1] - range; y < maxY; y++) {
                    if (y < 0)
                        continue;
                    if (y > level.terrain.length)
                        break;
                    // This keeps cells at distance at most range. A diagonal step costs one, so
                    // range 1 takes all eight neighbours and range 2 excludes (2, 2).
                    if (manhattanDistance(x, y, player.positionA[0], player.positionA[1]) < range + 1) {
                        Object[] mapObjs = level.getEntitiesAt((byte) x, (byte) y);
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
            short[] position = player.positionA;
            GameObject potentialTarget;

            short low = (short) (position[0] - range);
            if ((potentialTarget = findUnitAt(-1 > low ? (short) -1 : low, (short) -1, true)) != null) {
                count = 1;
                activeUnits[0] = (ActorState) potentialTarget;
            }
            short high = (short) (position[0] + range);
            if ((potentialTarget = findUnitAt(
                    (short) (level.cellFlags[0].length < high ? level.cellFlags[0].length : (int) high),
                    (short) 1, true)) != null) {
                activeUnits[count++] = (ActorState) potentialTarget;
            }
            low = (short) (position[1] - range);
            if ((potentialTarget = findUnitAt(-1 > low ? (short) -1 : low, (short) -1, false)) != null) {
                activeUnits[count++] = (ActorState) potentialTarget;
            }
            high = (short) (position[1] + range);
            if ((potentialTarget = findUnitAt(
                    (short) (level.cellFlags.length < high ? level.cellFlags.length : (int) high),
                    (short) 1, false)) != null) {
                activeUnits[count++] = (ActorState) potentialTarget;
            }
        }
        activeCount2 = count;
        return count;
    }

    /**
     * Walks from the player along one axis and returns the first living unit.
     *
     * <p>
     * The walk stops at a blocked empty cell, at any other object or at a dead
     * unit.
     *
     * @param maxRange     Last coordinate to reach
     * @param direction    +1 or -1 for direction
     * @param isHorizontal True for X axis, false for Y axis
     * @return Found unit or null
     */
    private static GameObject findUnitAt(short maxRange, short direction, boolean isHorizontal) {
        // Coordinates are narrowed to byte, so positions above 127 wrap negative.
        byte posX = (byte) player.positionA[0];
        byte posY = (byte) player.positionA[1];
        boolean isComplete = true;
        GameObject foundUnit = null;

        byte traceTarget = isHorizontal ? posX : posY;

        // The walk steps before it reads, so the player's own cell is never examined and the last
        // cell read is maxRange itself.
        while (direction * traceTarget < direction * maxRange && isComplete && foundUnit == null) {
            traceTarget += direction;
            if (isHorizontal) {
                posX = traceTarget;
            } else {
                posY = traceTarget;
            }

            Object[] mapObjs = level.getEntitiesAt(posX, posY);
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
                isComplete = false;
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
    private static int manhattanDistance(int x1, int y1, int x2, int y2) {
        int xDiffence = x1 - x2;
        int yDiffence = y1 - y2;
        if (x1 < x2) {
            xDiffence = -xDiffence;
        }
        if (y1 < y2) {
            yDiffence = -yDiffence;
        }
        // The distance is one less when both axes differ. For example, (0,0) to (3,2) gives 3 + 2
        // - 1 = 4.
        if (xDiffence != 0 && yDiffence != 0) {
            xDiffence--;
        }
        return xDiffence + yDiffence;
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
            player.active = false;
            instance.transition((byte) 23);
            dead = false;
        }
        // While the fade runs, the frame only switches screens and returns before any actor
        // updates.
        if (fadeLevel != -1 && instance.screenState != 13 && instance.screenState != 37) {
            instance.transition((byte) 13);
            if (renderer == null) {
                instance.transition((byte) 38);
                return;
            }
            placeHero((short) -1, (short) -1);
            instance.transition((byte) 36);
            return;
        }
        if (player.stats[13] > 0) {
            flags2 = keys;
            if (state != 5 && state != 8) {
                if (state != 1 && state != 2 && state != 3 && state != 6 && state != 4 && state != 5 && state != 7
                        && state != 8 && instance.screenState != 23 && instance.screenState != 15
                        && instance.screenState != 28 && instance.screenState != 43) {
                    handleMoveKey();
                }
            } else {
                // This is integer division: 1000 ms over a duration entry of 10 gives a 100 ms
                // frame. The entry must not be zero.
                int frameDelay = elapsedMs2 / player.animation.frameDurations[player.animationIndex][player.facing];
                if (System.currentTimeMillis() - player.lastFrameTime > frameDelay) {
                    player.lastFrameTime = System.currentTimeMillis();
                    player.frameIndex++;
                    // Because the test uses ==, the action resolves once, on the frame the counter
                    // reaches the count. Both branches reset frameIndex.
                    if (player.frameIndex == player.animation.frameCounts[player.animationIndex][player.facing]) {
                        if (state == 8) {
                            short bracketAttack = (short) randomInRange(itemTable[14][1], itemTable[14][2]);
                            player.facing = directionTo(player, targetUnit);
                            hurtActor(targetUnit, bracketAttack);
                            player.frameIndex = 0;
                            player.animationIndex = 0;
                            setState((byte) 0);
                            if (targetUnit != null) {
                                short targetState;
                                // Targets not in state 1, 3 or 4 are forced to state 0, with
                                // stats[1] set to 1 and stats[26] set to Short.MAX_VALUE. The
                                // magic branch of performAttack does the same.
                                if ((targetState = targetUnit.stats[0]) != 1 && targetState != 3 && targetState != 4) {
                                    targetUnit.stats[0] = 0;
                                    targetUnit.stats[1] = 1;
                                    targetUnit.stats[26] = 32767;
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
                                if (targetUnit != null && manhattanDistance(player.positionA[0], player.positionA[1],
                                        targetUnit.positionA[0], targetUnit.positionA[1]) > 1) {
                                    targetUnit = null;
                                    if (instance.screenState != 29) {
                                        instance.transition((byte) 12);
                                    }
                                }
                            }
                        } else {
                            setState((byte) 0);
                            player.frameIndex = 0;
                            player.animationIndex = 0;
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

        // Every entry is cast to ActorState, so level.items must hold only actors. The player is
        // processed even with stats[21] at 0.
        int count = level.items.count;
        Object[] objs = level.items.items;

        for (int iL = 0; iL < count; iL++) {
            ActorState aiEntity;
            if ((aiEntity = (ActorState) objs[iL]) == player || aiEntity.stats[21] > 0) {
                short targetId = aiEntity.objectId;
                short[] curFrame;
                if ((curFrame = cacheMapD.getValues(targetId)) != null) {
                    // each status record is 11 shorts long
                    int numRecords = curFrame.length / 11;
                    for (short j = 0; j < numRecords; j++) {
                        int jOffset = j * 11;
                        // Fields are passed in the order 9, 7, 8, 1, 4, 3, 6, 5, 0. A true result
                        // writes record j back through saveRecord.
                        if (applyStatus(targetId, curFrame[jOffset + 9], curFrame[jOffset + 7],
                                curFrame[jOffset + 8], curFrame[jOffset + 1], curFrame[jOffset + 4],
                                curFrame[jOffset + 3], curFrame[jOffset + 6],
                                curFrame[jOffset + 5], curFrame[jOffset + 0])) {
                            saveRecord(curFrame, targetId, j);
                        }
                    }
                }
                // The outer test already requires stats[21] > 0 for every non-player actor, so
                // every living one is updated here.
                if (aiEntity != player && (aiEntity.stats[21] >= 1 || player.stats[13] <= 0)) {
                    updateActor(aiEntity);
                }
            }
        }

        advanceMovers();
    }

    private static void showSelectionPrompt() {
        instance.strings.appendString((short) 179, false, textBuffer);
        allocateEntity((short) (instance.renderer2.getWidth() >> 1),
                (short) (instance.baseY - (instance.battleMenu.height << 1) - textRenderer.height),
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
        boolean changed = false;

        // changed remembers that stats[9] was set on entry. The stat itself is cleared at once.
        if (player.stats[9] != 0) {
            player.stats[9] = 0;
            changed = true;
        }
        short[] skills;
        if (comboEnabled) {
            // A first element below -1 expands attackType into a skill list. Otherwise that
            // element is the only skill. In both cases skill holds the first element, and skill,
            // not attackType, decides the targeting rule and the magic check.
            if ((skill = readShortArrayAt(attackType, (short) 0)) < -1) {
                skills = readShortArray(attackType);
            } else {
                skills = commandBuf;
                commandBuf[0] = skill;
            }
        } else {
            skills = commandBuf;
            commandBuf[0] = attackType;
        }

        short[] cachemap = player.stats;

        // Rule 3 picks targets. 0 takes only the last attacked enemy, 2 and 3 collect units within
        // one cell, and any other value keeps the previous activeUnits and activeCount2.
        switch (getRuleValue(skill, (short) 3)) {
            case 0:
                activeCount2 = 1;
                activeUnits[0] = targetUnit;
                break;
            case 2:
            case 3:
                collectNearbyUnits((short) 1);
                break;
            default:
                break;
        }

        short accumulatedDmg = 0;
        short accumulatedCost = 0;
        // Clearing colorIndex here makes the loop after the targets read only rows added during
        // this call.
        colorIndex = 0;
        boolean magic = skill == 25 || skill == 26;

        if (!magic) {
            applySkill(skill, true, (short) 1);
        } else {
            // Magic costs are charged per target before the check below. For example, 3 targets
            // with rule 8 at 5 take 15 from stats[16].
            for (int targetPtr = 0; targetPtr < activeCount2; targetPtr++) {
                accumulatedDmg += getRuleValue(skill, (short) 8);
                accumulatedCost += getRuleValue(skill, (short) 4);
            }
            player.stats[16] -= accumulatedDmg;
            player.stats[5] -= accumulatedCost;
        }

        // The action proceeds only if stats[16] stayed non-negative and, for magic, stats[5] did
        // too.
        if (player.stats[16] >= 0 && (!magic || player.stats[5] >= 0)) {
            short attackerStat = cachemap[1];
            // The base hit is rolled once and shared by every target. Each skill then adds its
            // rule 4.
            short accumulatedHit = (short) randomInRange(gridCells[1], gridCells[2]);
            attackStarted = true;
            instance.renderer2.reset();

            short malaise = 0;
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
                    malaise += randomInRange(minBonus, maxBonus);
                }
            }

            for (int targetPtr = 0; targetPtr < activeCount2; targetPtr++) {
                ActorState currentTarget = activeUnits[targetPtr];

                if (!magic) {
                    short defense = currentTarget.stats[15];
                    short evasion = currentTarget.stats[2];
                    rollOutcome(attackerStat, defense, malaise, accumulatedHit, currentTarget.stats[14], evasion,
                            cooldowns);
                    // This check uses the rolled amount before any damage is applied. A unit with
                    // stats[1] of 3 or 4 whose stats[21] would stay positive but fall below 20% of
                    // stats[11] switches to state 6, which the area scan skips. For example,
                    // stats[11] of 50 gives 10, so 15 minus a roll of 7 leaves 8 and the unit
                    // flees. Below 5 the threshold is 0. A fleeing current target is dropped.
                    if (activeUnits[targetPtr].stats[1] == 3 || activeUnits[targetPtr].stats[1] == 4) {
                        // units left below 20% of stat 11 flee
                        int derezHPValue = currentTarget.stats[11] * 20 / 100;
                        int remaining;
                        if ((remaining = activeUnits[targetPtr].stats[21] - cooldowns[1]) > 0
                                && remaining < derezHPValue) {
                            activeUnits[targetPtr].velocityY[0] = -1;
                            activeUnits[targetPtr].velocityY[1] = -1;
                            activeUnits[targetPtr].stats[0] = 6;
                            activeUnits[targetPtr].startTime = System.currentTimeMillis();
                            if (activeUnits[targetPtr] == targetUnit) {
                                targetUnit = null;
                                setState((byte) 0);
                            }
                        }
                    }

                    // Kinds 0 and 2 show message BASE_STAT_VALUES[kind] and release every queued
                    // record. Kind 1 applies the rolled amount.
                    switch (cooldowns[0]) {
                        case 0:
                        case 2: {
                            allocateEntity((short) (instance.renderer2.getWidth() >> 1),
                                    (short) (instance.baseY - (instance.battleMenu.height << 1) - hud.height),
                                    BASE_STAT_VALUES[cooldowns[0]], (short) 0, (short) 2);

                            // Queued rows are read as [record index, owner id, kind], and only the
                            // first queuedCount rows are used.
                            for (int queued = 0; queued < queuedCount; queued++) {
                                short enemyId = altColorTable[queued][1];
                                short brackets = altColorTable[queued][0];
                                short[] targetRecord = cacheMapD.getValues(enemyId);
                                int offset = brackets * 11;
                                freeSlot(targetRecord[offset + 8]);
                                freeSlot(targetRecord[offset + 7]);
                                // Because records come in whole blocks of 11, a length past offset
                                // + 12 means the following record is complete.
                                if (targetRecord.length - 1 > offset + 11 && targetRecord[offset + 11 + 9] == 1) {
                                    targetRecord[offset + 11 + 6] = 2;
                                }
                                saveRecord(targetRecord, enemyId, brackets);
                            }
                            break;
                        }
                        case 1:
                            // The follow-ups run only when hurtActor returns false. With item 13
                            // in equip slot 1 and resistance set, scaledStat(13, 4) is dealt again
                            // and added to player stat 13, capped at gridCells[0].
                            if (!hurtActor(activeUnits[targetPtr], cooldowns[1])) {
                                if (equipSlots[1] == 13 && resistance) {
                                    short drained = scaledStat((short) 13, (short) 4);
                                    hurtActor(activeUnits[targetPtr], drained);
                                    cachemap[13] += drained;
                                    if (cachemap[13] > gridCells[0]) {
                                        cachemap[13] = gridCells[0];
                                    }
                                }
                                if (currentTarget.stats[1] == 0) {
                                    allocateEntity(
                                            (short) (currentTarget.offsets[0] - hud.width - (short) level.originOffset[0]),
                                            (short) (currentTarget.offsets[1]
                                                    - (short) currentTarget.animation.frameHeights[currentTarget.animationIndex][currentTarget.facing]
                                                    - level.originOffset[1] - (textRenderer.height << 1)),
                                            (short) 213, (short) 0, (short) 2);
                                }
                                // Kind-1 records owned by this still-living target get fresh slots
                                // in fields 7 and 8. In the following record, only fields already
                                // holding an id are refreshed.
                                for (int queued = 0; queued < queuedCount; queued++) {
                                    short enemyId = altColorTable[queued][1];
                                    short brackets = altColorTable[queued][0];
                                    short kind = altColorTable[queued][2];
                                    if (enemyId == activeUnits[targetPtr].objectId && kind == 1
                                            && activeUnits[targetPtr].stats[21] > 0) {
                                        short[] targetRecord = cacheMapD.getValues(enemyId);
                                        int offset = brackets * 11;
                                        freeSlot(targetRecord[offset + 8]);
                                        targetRecord[offset + 8] = allocSlot();
                                        freeSlot(targetRecord[offset + 7]);
                                        targetRecord[offset + 7] = allocSlot();
                                        if (targetRecord.length - 1 > offset + 11 && targetRecord[offset + 11 + 9] == 1) {
                                            short appliedStatusType;
                                            if ((appliedStatusType = targetRecord[offset + 11 + 8]) > -1) {
                                                freeSlot(appliedStatusType);
                                                targetRecord[offset + 11 + 8] = allocSlot();
                                            }
                                            short turnDurationLeft;
                                            if ((turnDurationLeft = targetRecord[offset + 11 + 7]) > -1) {
                                                freeSlot(turnDurationLeft);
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
                    shakeFX[0] = ((Level) renderer.currentLevel).originOffset[0];
                    shakeFX[1] = ((Level) renderer.currentLevel).originOffset[1];
                    sineIndex = System.currentTimeMillis();
                    glowFlag = true;

                    // Magic damage is one itemTable[14] roll times rule 4, which is also the
                    // per-target stats[5] cost. For example, a roll of 6 with rule 4 at 3 gives
                    // 18, narrowed to short. The damage is 0 when stats[9] was set on entry.
                    accumulatedHit = !changed
                            ? (short) (randomInRange(itemTable[14][1], itemTable[14][2]) * getRuleValue(skill, (short) 4))
                            : (short) 0;
                    hurtActor(activeUnits[targetPtr], accumulatedHit);

                    if (activeUnits[targetPtr] != null) {
                        resetGhostTarget(activeUnits[targetPtr], activeUnits[targetPtr].stats[0]);
                        short unitState;
                        if ((unitState = activeUnits[targetPtr].stats[0]) != 1 && unitState != 3 && unitState != 4) {
                            activeUnits[targetPtr].stats[0] = 0;
                            activeUnits[targetPtr].stats[1] = 1;
                            activeUnits[targetPtr].stats[26] = 32767;
                        }
                    }
                }
            }

            // Rows are read as [bracket, base value, power, owner id]. The tint is 0 for the
            // player's records and 2 for others.
            for (int i = 0; i < colorIndex; i++) {
                short brackets = colorTable[i][0];
                short basehp = colorTable[i][1];
                short power = colorTable[i][2];
                short ownerId = colorTable[i][3];
                int tint = ownerId == player.objectId ? 0 : 2;
                // These arguments line up with that same field order: field 9 gets 1, the bracket
                // goes to field 1, power to field 4, the base value to field 3, the tint to field
                // 0, and -1 to fields 5 to 8.
                applyStatus(ownerId, 1, (short) -1, (short) -1, brackets, power, basehp, (short) -1, (short) -1,
                        (short) tint);
            }
            // A successful action refills activeUnits with the player's full range, replacing the
            // targets just used.
            collectNearbyUnits((short) -1);
            queuedCount = 0;
            return true;
        }

        // On failure, stats[16] is zeroed unless a magic action cost nothing, and stats[5] is
        // clamped to 0. Message 124 is the same id as BASE_STAT_VALUES[2].
        if (!magic || accumulatedDmg > 0) {
            player.stats[16] = 0;
        }
        if (magic && player.stats[5] < 0) {
            player.stats[5] = 0;
        }

        allocateEntity((short) (instance.renderer2.getWidth() >> 1),
                (short) (instance.baseY - (instance.battleMenu.height << 1) - hud.height),
                (short) 124, (short) 0, (short) 2);

        for (int queued = 0; queued < queuedCount; queued++) {
            short enemyId = altColorTable[queued][1];
            short brackets = altColorTable[queued][0];
            // On failure, kind-1 rows are left untouched.
            if (altColorTable[queued][2] != 1) {
                short[] targetRecord = cacheMapD.getValues(enemyId);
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
                saveRecord(targetRecord, enemyId, brackets);
            }
        }
        queuedCount = 0;
        return false;
    }

    /**
     * This copies record number brackets (11 shorts from brackets * 11, so record 2 covers
     * elements 22 to 32) into paletteBuffer. It passes that copy to cacheMapD.removeValues.
     * paletteBuffer must hold at least 11 shorts.
     */
    private static void saveRecord(short targetRecord[], short enemyId, short brackets) {
        System.arraycopy(targetRecord, brackets * 11, paletteBuffer, 0, 11);
        cacheMapD.removeValues(enemyId, paletteBuffer);
    }
}
