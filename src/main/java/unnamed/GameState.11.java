package unnamed;
import javax.microedition.lcdui.Font;

public final class GameState extends Painter implements Runnable, Listener {

    public static final byte ACTION_ATTACK  = -25;
    public static final byte ACTION_DEFEND  = -26;
    public static final byte ACTION_ITEM    = -37;
    public static final byte ACTION_CANCEL  = -2;
    public static final byte ACTION_MENU    = -9;

    public static final char SEPARATOR_CHAR = '$';
    public static final char NBSP_CHAR      = '\u00ac';

    public static       boolean paused2     = false;

    public static       long    inputCooldown;
    public static final String  PARAM_NAME_B    = "b";
    public static final String  CONFIG_STORE_NAME= "c";

    public static       boolean paused3     = false;

    public static       byte    state       = 0;
    public static       byte    lastMode    = 0;

    public static       short[][] boardTiles = (short[][]) null;
    public static       byte[] levelData = null;
    public static       short[][] conditionTable = (short[][]) null;
    public static       short[][] activeConditions = (short[][]) null;
    public static       byte activeCount = 0;
    public static       short[][] itemTable = (short[][]) null;
    public static       short[][][] frameTable = (short[][][]) null;
    public static       TileGrid level = null;
    public static       ActorState player = null;
    public static       TileMap2 heroSprite = null;
    public static       boolean[] flags2 = null;
    public static       byte[] equipSlots = new byte[3];
    public static       ActorState targetUnit = null;
    public static       short[][] itemLayer = (short[][]) null;
    public static       short[][] altSequences = (short[][]) null;
    public static       boolean[] blocked = null;
    public static       boolean[] altSequenceActive = null;
    public static       byte menuCursor = -1;
    public static       short attackType = -3;
    public static       short lastAttackType = -3;
    public static       boolean lastAlt = false;

    public static       boolean deathPending = false;
    public static       boolean paused = false;
    public static       short[] cooldowns = new short[2];

    public static       GameState instance = null;
    public static       long menuTimeMs = 0L;
    public static       long hintTimeMs = 0L;
    public static       long lastComboTime = 0L;

    public static       TextLayer textRenderer = null;
    public static       TextLayer hud = null;
    public static       Font font = null;

    public static       short[] gridCells = new short[9];
    public static       short[] colCounts = null;
    public static       short[] flagTable = null;
    public static       boolean autoAdvance = false;
    public static       boolean levelUpPending = false;
    private             static boolean dead = false;
    public static       short currentPage = 0;

    private static      ShortKeyMap cacheMapA = new ShortKeyMap();
    private static      ActorState[] deadActors = null;
    private static      byte deadCount = 0;
    private static      boolean flashing = false;
    private static      ShortKeyMap cacheMapD = null;
    public static       long[] timestamps = null;
    public static       short maxValue = 0;
    public static       boolean doubleDamage = false;
    public static       boolean levelCleared = false;

    // Applies or ticks a timed status effect; returns true once the effect has expired.
    private static boolean applyStatus(short unitId, int applyOnExpire, short durationSlot, short tickSlot, short statType,
                                       short amount, short effectType, short durationMs, short tickMs,
                                       short targetMode) {
        boolean expired = false;
        int apply = 0;
        ActorState unit = (ActorState) level.paintChanged(unitId);
        int sign = 1;
        short[] stats;
        short playerLevel;
        short[] statMap;
        if (targetMode == 0) {
            stats = player.pathData;
            playerLevel = stats[12];
            statMap = colCounts;
        } else {
            // With no target, this returns false before touching any timer, so the effect stays
            // pending and its slots stay allocated until a target exists.
            if (targetUnit == null) {
                return false;
            }

            stats = targetUnit.pathData;
            playerLevel = 0;
            statMap = flagTable;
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
                        hurtActor(targetUnit, delta);
                        return expired;
                    }

                    stats[statType] = (short) (stats[statType] + delta);
                    return expired;
                }

                // For the player, the percentage is of the level base value, not the current stat.
                // For example, a base of 80 with amount 25 adds 20.
                stats[statType] = (short) (stats[statType] + frameTable[0][mappedStat][playerLevel] * amount * sign / 100);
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
                        gridCells[mappedStat] = (short) (gridCells[mappedStat] + delta);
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
                        gridCells[statType] = (short) (gridCells[statType] + frameTable[0][mappedStat][playerLevel] * amount * sign / 100);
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
                    allocateEntity((short) (unit.frameIndex[0] - hud.mode - (short) level.originOffset[0]),
                            (short) (unit.frameIndex[1] - (short) unit.actorMap.cellSlots[unit.tileX][unit.tileY] - level.originOffset[1] - (textRenderer.style << 1)),
                            (short) 213, (short) 0, (short) 2);
                    return expired;
                }

                // On expiry with applyOnExpire set, pathData[1] is restored from pathData[18].
                if (applyOnExpire == 1) {
                    unit.pathData[1] = unit.pathData[18];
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

        unit.pathData[statType] = (short) (unit.pathData[statType] + amount * sign);
        return expired;
    }

    /**
     * Negative damage is ignored, but zero still spawns a number.
     */
    private static void takeDamage(short damage) {
        if (damage < 0) {
            return;
        }

        player.pathData[13] -= damage;
        allocateEntity((short) (player.frameIndex[0] - (short) level.originOffset[0]),
                (short) (player.frameIndex[1] - (short) player.actorMap.cellSlots[player.tileX][player.tileY] - font.getHeight() - level.originOffset[1]),
                damage, (short) 0, (short) 0);
        short remainingHp = player.pathData[13];
        // The low-health flash starts below a quarter of the level's base value. For example, 120
        // gives a threshold of 30. refreshStats uses the same threshold.
        if (remainingHp < (short) (frameTable[0][0][player.pathData[12]] >> 2)) {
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
            // A nonzero player.pathData[9] turns every hit into 0 damage. Zero damage still shows
            // a number, because the check below is damage > -1.
            if (player.pathData[9] != 0) {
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
                allocateEntity((short) (victim.frameIndex[0] - (short) level.originOffset[0]),
                        (short) (victim.frameIndex[1] - (short) victim.actorMap.cellSlots[victim.tileX][victim.tileY] - (short) level.originOffset[1]),
                        damage, (short) 0, (short) 1);
                victim.pathData[21] -= damage;
            }
        } catch (Exception e) {
        }

        if (victim.pathData[21] < 1) {
            killed = true;

            try {
                if (victim == targetUnit) {
                    targetUnit = null;
                }

                short reward;
                // A positive reward opens that page through transition 29. A negative reward
                // collects the objects at its absolute value. Zero gives nothing.
                if ((reward = victim.pathData[25]) > 0) {
                    currentPage = reward;
                    instance.transition((byte) 29);
                } else if (reward < 0) {
                    collectObjectsAt((short) -reward, true);
                }
            } catch (Exception e) {
            }

            try {
                // A moving victim, where facing is nonzero, is written to its velocityX cell.
                // Otherwise it is written to its gridPos cell. Both are indexed [y][x].
                if (victim.facing != 0) {
                    level.cellFlags[victim.velocityX[1]][victim.velocityX[0]] = victim.phase;
                } else {
                    level.cellFlags[victim.gridPos[1]][victim.gridPos[0]] = victim.phase;
                }
            } catch (Exception e) {
            }

            try {
                victim.pathData[0] = 0;
                victim.facing = 0;
                deadActors[deadCount++] = victim;
                victim.startTime = System.currentTimeMillis();
                victim.timer = 128L;
                cacheMapA.putObject(victim.entityId, victim);
            } catch (Exception e) {
            }

            clearSpawns(victim.entityId);

            try {
                // Experience is added before the check, and at most one level is gained per kill.
                // The next threshold in frameTable[0][9] must be exceeded strictly. The
                // autoAdvance flag blocks further level-ups until it is cleared elsewhere.
                player.pathData[19] += victim.pathData[27];
                short playerLevel = player.pathData[12];
                if (!autoAdvance && playerLevel < frameTable[0][9].length - 1 && player.pathData[19] > frameTable[0][9][playerLevel + 1]) {
                    allocateEntity((short) (player.frameIndex[0] - hud.mode - level.originOffset[0]),
                            (short) (player.frameIndex[1] - player.actorMap.cellSlots[player.tileX][player.tileY] - level.originOffset[1]),
                            (short) 167, (short) 0, (short) 2);
                    playMidi("/levelup.mid");
                    levelCleared = false;
                    player.pathData[12]++;
                    autoAdvance = true;
                    levelUpPending = false;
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
     * Spawn records are 11 shorts each, with the duration slot at offset 7 and the tick slot at
     * offset 8. A trailing partial record is ignored by the integer division.
     */
    private static final void clearSpawns(short id) {
        short[] spawns;
        if ((spawns = cacheMapD.getValues(id)) != null) {
            int count = spawns.length / 11;
            int offset = 0;

            for (int i = 0; i < count; ++i) {
                short durationSlot = spawns[offset + 7];
                short tickSlot = spawns[offset + 8];
                offset += 11;
                freeSlot(tickSlot);
                freeSlot(durationSlot);
            }

            // Removing the key means a later call for the same id frees nothing twice.
            cacheMapD.removeKey(id);
        }
    }

    /**
     * The player's pathData[3] is used as the window margin and pathData[0] as the reduction. The
     * base damage is 0, so all damage comes from the attacker's random range between pathData[23]
     * and pathData[22].
     */
    private static short computeDamage(ActorState attacker, short[] outcome) {
        short[] playerStats = player.pathData;
        short attack = attacker.pathData[3];
        short damage = (short) randomInRange(attacker.pathData[23], attacker.pathData[22]);
        short defense = player.pathData[7];
        short armor = player.pathData[0];
        short evasion = playerStats[3];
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
     * or more is a completed sequence index. menuCursor advances on every key.
     */
    private static void advanceCombo(int comboKey) {
        short previous = attackType;
        attackType = -2;
        menuCursor++;
        int count = itemLayer.length;
        // Key 5 after the first key keeps the previous result but costs pathData[2] of menu time.
        if (comboKey == 5 && menuCursor > 0) {
            attackType = previous;
            menuTimeMs -= (long) player.pathData[2];
            return;
        }

        sequences: {
            // While pathData[9] is set, only sequence 5 can match.
            if (player.pathData[9] != 0) {
                if (itemLayer[5].length > menuCursor
                        && itemLayer[5][menuCursor] == comboKey
                        && hasCondition((byte) 0, (byte) 8)) {
                    if (menuCursor + 1 == itemLayer[5].length) {
                        attackType = 5;
                    } else {
                        attackType = -1;
                    }
                }
            } else {
                // Sequences 5 and 23 are excluded from normal matching. Sequence 23 is matched
                // only while deathPending is set.
                blocked[5] = false;
                if (!deathPending) {
                    blocked[23] = false;

                    for (short i = 0; i < count; i++) {
                        if (itemLayer[i] != null
                                && hasCondition((byte) conditionTable[i][0], (byte) conditionTable[i][1])) {
                            int length = itemLayer[i].length;
                            // Each matching primary sequence overwrites attackType. A later
                            // partial match sets it back to -1, so the combo stays open.
                            if (menuCursor < length && blocked[i]) {
                                if (itemLayer[i][menuCursor] == comboKey) {
                                    if (length == menuCursor + 1) {
                                        attackType = i;
                                    } else {
                                        attackType = -1;
                                    }
                                } else {
                                    // Once a sequence misses, it stays off until resetSequence
                                    // re-arms it.
                                    blocked[i] = false;
                                }
                            } else {
                                blocked[i] = false;
                            }
                        }

                        // Alternate sequences need every listed condition to be active.
                        short[] required = readShortArray(i);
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
                                if (menuCursor < length && altSequenceActive[i]) {
                                    if (altSequences[i][menuCursor] == comboKey) {
                                        if (length == menuCursor + 1) {
                                            attackType = i;
                                            // A completed alternate sequence sets paused, which is
                                            // recorded in lastAlt.
                                            paused = true;
                                            menuTimeMs -= (long) player.pathData[2];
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

                if (itemLayer[23].length > menuCursor
                        && itemLayer[23][menuCursor] == comboKey
                        && hasCondition((byte) 3, (byte) 4)) {
                    if (menuCursor + 1 == itemLayer[23].length) {
                        attackType = 23;
                    } else {
                        attackType = -1;
                    }
                } else {
                    attackType = -4;
                }
            }
        }

        // Failure clears pathData[9], spawns an entity of kind 124 centred above the battle menu
        // and costs menu time.
        switch (attackType) {
            case -4:
            case -2:
                resetSequence();
                attackType = -4;
                allocateEntity(
                        (short) (instance.renderer2.getWidth() >> 1),
                        (short) (instance.baseY - (instance.battleMenu.height << 1) - hud.style),
                        (short) 124, (short) 0, (short) 2);
                menuTimeMs -= (long) player.pathData[2];
                player.pathData[9] = 0;
                return;
            case -1:
                return;
            // A completion records the type, the time and the alternate flag for later use.
            default:
                clearBlockFlag();
                lastComboTime = System.currentTimeMillis();
                lastAttackType = attackType;
                lastAlt = paused;
                return;
        }
    }

    /**
     * Only sequences that have primary data are re-armed. blocked and altSequenceActive must be at
     * least as long as itemLayer.
     */
    private static void resetSequence() {
        menuCursor = -1;
        attackType = -3;
        paused = false;
        int count = blocked.length;

        for (int i = 0; i < count; ++i) {
            if (itemLayer[i] != null) {
                blocked[i] = true;
                altSequenceActive[i] = true;
            }
        }
    }

    private static void setState(byte newState) {
        // lastMode keeps the state being left. Nested setState calls in the cases below overwrite
        // it with the intermediate state.
        lastMode = state;
        state = newState;

        switch (newState) {
            case 2: {
                hintTimeMs = System.currentTimeMillis();
                player.moveTarget[0] = -1;
                player.moveTarget[1] = -1;
                int distance;
                // Entering state 2 requires a non-null targetUnit, since it is dereferenced here.
                // When the player is one orthogonal step away, the approach ends and transition 15
                // starts at once.
                if ((distance = manhattanDistance(player.gridPos[0], player.gridPos[1],
                        targetUnit.gridPos[0], targetUnit.gridPos[1])) == 1
                        && (targetUnit.gridPos[0] == player.gridPos[0]
                        || targetUnit.gridPos[1] == player.gridPos[1])) {
                    player.tileZ = 0;
                    setState((byte) 0);
                    if (targetUnit != null) {
                        player.tileY = directionTo(player, targetUnit);
                    }

                    player.tileX = 0;
                    instance.transition((byte) 15);
                    return;
                }

                // If no step toward the target is possible, the player stops and faces the target,
                // and stats[0..1] snap to the current frame position.
                if (!stepTowardTarget(player, targetUnit, (short) 10, (short) 11, true)) {
                    setState((byte) 0);
                    player.tileX = 0;
                    player.tileY = directionTo(player, targetUnit);
                    player.tileZ = 0;
                    player.stats[0] = player.frameIndex[0];
                    player.stats[1] = player.frameIndex[1];
                    return;
                }

                // pathData[10] and pathData[11] remember the target cell being approached.
                player.pathData[10] = targetUnit.gridPos[0];
                player.pathData[11] = targetUnit.gridPos[1];
                return;
            }
            case 4: {
                player.tileZ = 0;
                short frame;
                // No frame is chosen when pathData[16] is below 1, unless cooldowns[0] is 1.
                // Alternate combos read their frame from the record table instead of rule 8.
                if (player.pathData[16] < 1 && cooldowns[0] != 1) {
                    frame = 0;
                } else if (!paused) {
                    frame = getRuleValue(attackType, (short) 8);
                } else {
                    frame = getRecordIndexedValue(attackType, (short) 0, (short) 0);
                }

                player.tileX = frame;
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
                player.tileZ = 0;
                player.tileX = 0;
                break;
            case 7:
                player.tileZ = 0;
                // State 7 always uses the attack stored in boardTiles[3][2] and moves straight on
                // to state 8.
                attackType = boardTiles[3][2];
                player.tileX = getRuleValue(attackType, (short) 8);
                player.timer = System.currentTimeMillis();
                if (targetUnit != null) {
                    player.tileY = directionTo(player, targetUnit);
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
                    levelData[row] = column;
                    break;
                }
            }

            // levelData[row] holds the first column whose tile is set and whose condition is
            // inactive. It equals the row length when there is none.
            if (column == boardTiles[row].length) {
                levelData[row] = column;
            }
        }

        short playerLevel = player.pathData[12];
        int cellCount = gridCells.length;
        for (int i = 0; i < cellCount; i++) {
            gridCells[i] = frameTable[0][i][playerLevel];
        }

        player.pathData[7] = frameTable[0][7][playerLevel];
        player.pathData[1] = frameTable[0][4][playerLevel];

        short armor = frameTable[0][5][playerLevel];
        short slot;
        // An equipment slot value of -1 means the slot is empty.
        if ((slot = (short) equipSlots[2]) > -1) {
            armor += itemTable[slot][3] * mult;
        }

        if ((slot = (short) equipSlots[0]) > -1) {
            armor += itemTable[slot][3] * mult;
        }

        if ((slot = (short) equipSlots[1]) > -1) {
            armor += itemTable[slot][3] * mult;
        }

        player.pathData[0] = armor;

        short attack = frameTable[0][1][playerLevel];
        if ((slot = (short) equipSlots[2]) > -1) {
            attack += scaledStat(slot, (short) 4) * mult;
        }

        if ((slot = (short) equipSlots[0]) > -1) {
            attack += scaledStat(slot, (short) 4) * mult;
        }

        if ((slot = (short) equipSlots[1]) > -1) {
            attack += scaledStat(slot, (short) 4) * mult;
        }

        player.pathData[6] = attack;
        player.pathData[3] = (short) (frameTable[0][6][playerLevel] * mult);

        if ((slot = (short) equipSlots[2]) > -1) {
            applyEffect(itemTable[slot][0], false, mult);
        }

        if ((slot = (short) equipSlots[0]) > -1) {
            applyEffect(itemTable[slot][0], false, mult);
        }

        if ((slot = (short) equipSlots[1]) > -1) {
            applyEffect(itemTable[slot][0], false, mult);
        }

        // Active conditions are applied with a multiplier of 1 after equipment. Condition (1,2)
        // also drives setSoundVolume, and condition (1,3) sets maxValue.
        for (int i = 0; i < activeCount; ++i) {
            short group = activeConditions[i][0];
            short index = activeConditions[i][1];
            short effect;
            applyEffect(effect = boardTiles[group][index], false, (short) 1);
            if (group == 1 && index == 2) {
                setSoundVolume(getRuleValue(effect, (short) 3));
            }

            if (group == 1 && index == 3) {
                maxValue = getRuleValue(effect, (short) 7);
            }
        }

        // When slot 2 holds item 8, maxValue is reduced by that item's rule 7 value.
        if (equipSlots[2] == 8) {
            maxValue -= scaledStat((short) 8, (short) 7);
        }

        flashing = player.pathData[13]
                < (short) (frameTable[0][0][player.pathData[12]] >> 2);
    }

    private static void setSoundVolume(short volume) {
        // The count comes from rowCounts[1], so rawValues[1] and rawValues[2] must both be at
        // least that long.
        int count = heroSprite.rowCounts[1].length;

        for (int i = 0; i < count; ++i) {
            heroSprite.rawValues[1][i] = volume;
            heroSprite.rawValues[2][i] = volume;
        }

        heroSprite.computePercents(20);
    }

    private static short scaledStat(short itemId, short ruleKey) {
        return getRuleValue(itemTable[itemId][0], ruleKey);
    }

    /**
     * Only the first activeCount entries are searched. Entries beyond that count are ignored even
     * if they are filled.
     */
    private static boolean hasCondition(byte typeId, byte valueId) {
        for (int i = 0; i < activeCount; i++) {
            if (activeConditions[i][0] == typeId && activeConditions[i][1] == valueId) {
                return true;
            }
        }

        return false;
    }
}
