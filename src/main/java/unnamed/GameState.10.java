package unnamed;

public final class GameState extends Painter implements Runnable, Listener {
        public final static byte ACTION_ATTACK = -25;
        public final static byte ACTION_DEFEND = -26;
        public final static byte ACTION_ITEM = -37;
        public final static byte ACTION_MAGIC = -4;
        public final static byte ACTION_CANCEL = -2;
        public final static byte ACTION_MENU = -9;
        public final static byte ACTION_CONFIRM = -11;
        public final static char SEPARATOR_CHAR = '$';
        public final static char NBSP_CHAR = '\u00AC';
        public static boolean paused2 = false;
        public static long timestamp;
        public final static String LEFT_TAG = "a";
        public final static String PARAM_NAME_B = "b";
        public final static String CONFIG_STORE_NAME = "c";
        public final static String CUSTOM_FILE = "/custom.txt";
        public static boolean paused3;
        public static int option = 1;
        public static byte state;
        public final static short[] BASE_STAT_VALUES = {21, 44, 124, 14};
        public static byte[][] byteTables = null;
        public static int counter = 0;
        public static int total = 0;
        public static short[][] boardTiles = null;
        public static Renderer renderer = null;
        public static Level level = null;
        public static ActorState player = null;
        public static Overlay overlay = null;
        public static short[][] exitCells = null;
        public static short[] exitOffset = new short[2];
        public static short[] playerStartOffset = new short[2];
        public static boolean[] flags = null;
        public static byte difficulty;
        public static byte equipSlots[] = new byte[3];
        public static int elapsedMs2;
        public static ActorState targetUnit = null;
        public static boolean deathPending;
        public static int cameraOffset = 0;
        /**
         * Slot 0 indexes BASE_STAT_VALUES after an attack; slot 1 is the damage amount.
         */
        public static short[] cooldowns = new short[2];
        public static GameState instance = null;
        public static long menuTimeMs = 0L;
        public static long hintTimeMs = 0L;
        public static int scrollX = 0;
        public static int scrollY;
        public static int viewWidth;
        public static int viewHeight;
        public static TextBox textRenderer = null;
        public static TextBox hud = null;
        /**
         * Parallel to exitTable and exitCells: index i of each describes the same exit.
         */
        public static short[] boxKinds = null;
        public static short[] exitTable = null;
        /**
         * Step timing compares actor timers against this paint time.
         */
        private long lastPaintMs;

        @SuppressWarnings("DuplicatedCode")
        private static void advanceMovers() {
                int stepX, stepY, distance, reach;
                int direction = 0;
                ActorState gameObject;
                boolean isCoordinator = state == 1 || state == 2;
                if (isCoordinator && player.pathData[13] > 0) {
                        int scaledTime;
                        int divisor;
                        if (player.pathData[9] == 1) {
                                short bonus = (short) (100 + getRuleValue(boardTiles[0][6], (short) 3));
                                scaledTime = elapsedMs2 / player.actorMap.speedTable[player.tileX][player.tileY] * bonus;
                                divisor = 100;
                        } else {
                                scaledTime = elapsedMs2;
                                divisor = player.actorMap.speedTable[player.tileX][player.tileY];
                        }
                        // reach is the step interval in ms. With pathData[9] == 1 it is elapsedMs2
                        // / speed * (100 + rule) / 100. The division comes first, so with
                        // elapsedMs2 1000, speed 4 and rule 20 that is 250 * 120 / 100 = 300.
                        // Without the bonus it is 1000 / 4 = 250. A zero speedTable entry throws
                        // ArithmeticException.
                        reach = scaledTime / divisor;
                        long now;
                        long sincePaint = (now = System.currentTimeMillis()) - instance.lastPaintMs;

                        // now cancels out of this test: now - (timer + (now - lastPaintMs))
                        // reduces to lastPaintMs - timer. The player steps only when the last
                        // paint came more than reach ms after its previous step.
                        if (now - (player.timer + sincePaint) > reach) {
                                player.timer = System.currentTimeMillis();
                                // hp is the base pixels per step, and every mp-th step after the
                                // first adds one pixel to spread the leftover width. The pair is
                                // set together in chooseNewDirection and stepTowardTarget.
                                stepX = player.hp;
                                if (player.tileZ != 0 && player.mp != 0
                                        && player.tileZ % player.mp == 0) {
                                        ++stepX;
                                }
                                distance = Math.abs(player.frameIndex[0] - player.stats[0]);
                                // The vertical step is the difference of the cumulative
                                // level.cellCounts table between the new and old horizontal
                                // distance from the walk start (stats[0]). The path therefore
                                // follows that table. It must have more than distance + stepX
                                // entries.
                                stepY = level.cellCounts[distance + stepX] - level.cellCounts[distance];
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
                                renderer.moveLayer(stepX, stepY, (byte) direction, scrollX, scrollY, viewWidth,
                                        viewHeight);
                                player.frameIndex[0] += stepX;
                                player.frameIndex[1] += stepY;

                                // Past cameraOffset pixels from the walk start, the animation row
                                // switches to walking. It is row 2 when the destination cell flag
                                // is 4 or -4, otherwise row 1. cellFlags is indexed [y][x].
                                if (Math.abs(player.frameIndex[0] - player.stats[0]) > cameraOffset) {
                                        switch (level.cellFlags[player.velocityX[1]][player.velocityX[0]]) {
                                                case -4, 4 -> player.tileX = 2;

                                                default -> player.tileX = 1;
                                        }
                                }

                                ++player.tileZ;
                                // Arrival is tested on x only: the target pixel offsets[0] is
                                // within one step.
                                if (Math.abs(player.offsets[0] - player.frameIndex[0]) < Math.abs(stepX)) {
                                        // Only facings 1 and 7 register the object at velocityX
                                        // here.
                                        if (player.facing == 1 || player.facing == 7) {
                                                level.setObjectRegion(player, player.velocityX[0], player.velocityX[1]);
                                        }

                                        // boxKinds, exitCells and exitTable are parallel arrays
                                        // indexed by i. A match moves the player to exitCells[i],
                                        // sets phase from exitTable[i] and starts transition 43.
                                        // It then returns, so the rest of the arrival handling and
                                        // the other entities are skipped for this frame.
                                        if (player.phase == 36 || player.phase == 38) {
                                                int count = boxKinds.length;
                                                for (int i = 0; i < count; ++i) {
                                                        if (boxKinds[i] == player.phase) {
                                                                // The start offset is taken from position before
                                                                // setObjectRegion is called with the exit cell. Both
                                                                // stored offsets are the cells minus one.
                                                                playerStartOffset[0] = (short) (player.position[0] - 1);
                                                                playerStartOffset[1] = (short) (player.position[1] - 1);
                                                                level.cellFlags[player.velocityX[1]][player.velocityX[0]] = player.phase;
                                                                level.setObjectRegion(player, exitCells[i][0], exitCells[i][1]);
                                                                System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                                        player.frameIndex, 0, 2);
                                                                player.stats[0] = player.frameIndex[0];
                                                                player.stats[1] = player.frameIndex[1];
                                                                exitOffset[0] = (short) (exitCells[i][0] - 1);
                                                                exitOffset[1] = (short) (exitCells[i][1] - 1);
                                                                player.facing = 0;
                                                                player.tileZ = 0;
                                                                player.tileX = 0;
                                                                setState((byte) 0);
                                                                player.phase = (byte) exitTable[i];
                                                                instance.transition((byte) 43);
                                                                return;
                                                        }
                                                }
                                        }

                                        // Snaps to the exact target pixels so rounding from the
                                        // per-step pixel split does not build up.
                                        player.frameIndex[0] = player.offsets[0];
                                        player.frameIndex[1] = player.offsets[1];
                                        // This block only runs in state 1 or 2, so this branch is
                                        // state 1, free walking. The else branches are state 2,
                                        // approaching targetUnit.
                                        if (state != 2 && state != 5 && state != 4 && state != 7 && state != 8 && state != 3
                                                && state != 6) {
                                                if (!handleMoveKey()) {
                                                        int centerSquareDirection = 0;
                                                        switch (player.facing) {
                                                                case 1 -> centerSquareDirection = 0;
                                                                case 3 -> centerSquareDirection = 1;
                                                                case 5 -> centerSquareDirection = 2;
                                                                case 7 -> centerSquareDirection = 3;
                                                        }

                                                        player.tileX = 0;
                                                        System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                                player.frameIndex, 0, 2);
                                                        player.tileY = centerSquareDirection;
                                                        player.facing = 0;
                                                        player.tileZ = 0;
                                                        setState((byte) 0);
                                                }
                                        } else if (System.currentTimeMillis() - hintTimeMs > player.pathData[4]) {
                                                player.tileX = 0;
                                                System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                        player.frameIndex, 0, 2);
                                                targetUnit = null;
                                                player.velocityY[0] = player.velocityY[1] = -1;
                                                player.facing = 0;
                                                player.tileZ = 0;
                                                setState((byte) 0);
                                                instance.transition((byte) 12);
                                        } else {
                                                // || short-circuits, so stepTowardTarget is only
                                                // called, and the player only moves, when not
                                                // already next to the target. When the player is
                                                // adjacent or no cell brings it nearer, it stops
                                                // facing the target and transition 15 starts.
                                                // targetUnit must be non-null in state 2.
                                                if (manhattanDistance(targetUnit.position[0], targetUnit.position[1],
                                                        player.position[0], player.position[1]) == 1
                                                        && (player.position[0] == targetUnit.position[0]
                                                        || player.position[1] == targetUnit.position[1])
                                                        || !stepTowardTarget(player, targetUnit, (short) 10, (short) 11, true)) {
                                                        player.tileX = 0;
                                                        System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                                player.frameIndex, 0, 2);
                                                        player.tileY = directionTo(player, targetUnit);
                                                        player.facing = 0;
                                                        player.tileZ = 0;
                                                        setState((byte) 0);
                                                        instance.transition((byte) 15);
                                                }
                                        }
                                }

                        }
                }

                // Other actors use the player's step rule without the speed bonus or layer scroll.
                // The player is skipped in case it is in the list.
                if (level.entityList != null) {
                        int count = level.entityList.size;
                        Object[] items = level.entityList.items;
                        for (int i = 0; i < count; ++i) {
                                gameObject = (ActorState) items[i];
                                if (gameObject != player) {
                                        if (gameObject.velocityX[0] != -1 && gameObject.facing != 0) {
                                                reach = elapsedMs2 / gameObject.actorMap.speedTable[gameObject.tileX][gameObject.tileY];
                                                long now;
                                                long sincePaint = (now = System.currentTimeMillis()) - instance.lastPaintMs;
                                                // Same algebra as the player's test: the condition
                                                // is lastPaintMs - timer > reach. The wall clock
                                                // cancels out.
                                                if (now - (gameObject.timer + sincePaint) > reach) {
                                                        gameObject.timer = System.currentTimeMillis();
                                                        stepX = gameObject.hp;
                                                        if (gameObject.tileZ != 0 && gameObject.mp != 0
                                                                && gameObject.tileZ % gameObject.mp == 0) {
                                                                ++stepX;
                                                        }

                                                        distance = Math.abs(gameObject.frameIndex[0] - gameObject.stats[0]);
                                                        stepY = level.cellCounts[distance + stepX] - level.cellCounts[distance];
                                                        switch (gameObject.facing) {
                                                                case 1 -> stepY = -stepY;
                                                                case 5 -> stepX = -stepX;
                                                                case 7 -> {
                                                                        stepX = -stepX;
                                                                        stepY = -stepY;
                                                                }
                                                        }

                                                        gameObject.frameIndex[0] += stepX;
                                                        gameObject.frameIndex[1] += stepY;
                                                        if (Math.abs(gameObject.frameIndex[0] - gameObject.stats[0]) > cameraOffset) {
                                                                switch (level.cellFlags[gameObject.velocityX[1]][gameObject.velocityX[0]]) {
                                                                        case -4, 4 -> gameObject.tileX = 2;
                                                                        default -> gameObject.tileX = 1;
                                                                }
                                                        }

                                                        ++gameObject.tileZ;
                                                        if (Math.abs(gameObject.offsets[0] - gameObject.frameIndex[0]) < Math.abs(stepX)) {
                                                                if (gameObject.facing == 1 || gameObject.facing == 7) {
                                                                        level.setObjectRegion(gameObject, gameObject.velocityX[0],
                                                                                gameObject.velocityX[1]);
                                                                }

                                                                gameObject.frameIndex[0] = gameObject.offsets[0];
                                                                gameObject.frameIndex[1] = gameObject.offsets[1];
                                                                gameObject.facing = 0;
                                                                gameObject.tileX = 0;
                                                                gameObject.tileZ = 0;
                                                                // After every arrival the actor's AI picks its next
                                                                // action.
                                                                updateGhost(gameObject);
                                                        }
                                                }
                                        } else if (gameObject.pathData[1] < 0) {
                                                long frameTime = elapsedMs2
                                                        / gameObject.actorMap.speedTable[gameObject.tileX][gameObject.tileY];
                                                if (System.currentTimeMillis() - gameObject.timer > frameTime) {
                                                        if (++gameObject.tileZ == gameObject.actorMap.frameCounts[gameObject.tileX][gameObject.tileY]) {
                                                                gameObject.tileZ = 0;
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
                if (gameObject.velocityX[0] != -1 || System.currentTimeMillis() - gameObject.timer > 3000L) {
                        short x = gameObject.pathData[16];
                        short y = gameObject.pathData[17];
                        short range = gameObject.pathData[24];
                        // 10% of calls stop the actor and restart its idle timer instead of
                        // moving.
                        if (randomInRange(0, 100) < 10) {
                                gameObject.velocityX[0] = -1;
                                gameObject.timer = System.currentTimeMillis();
                                gameObject.flagByte = 0;
                                gameObject.tileX = 0;
                                gameObject.tileZ = 0;
                        } else {
                                boolean didEscape = false;

                                do {
                                        int screenX = gameObject.position[0];
                                        int screenY = gameObject.position[1];
                                        // flagByte counts attempts, with at most 50 per call, and
                                        // is reset afterwards. For the first 10 attempts the
                                        // current facing is kept 70% of the time.
                                        ++gameObject.flagByte;
                                        int d1 = randomInRange(0, 100);

                                        switch (direction = gameObject.flagByte <= 10 && d1 >= 30 ? (byte) gameObject.tileY
                                                : (byte) randomInRange(0, 3)) {
                                                case 0 -> --screenY;
                                                case 1 -> ++screenX;
                                                case 2 -> ++screenY;
                                                case 3 -> --screenX;
                                        }

                                        // early attempts never step straight back onto the previous cell
                                        if (gameObject.flagByte > 10 || gameObject.velocityY[0] != screenX
                                                || gameObject.velocityY[1] != screenY) {
                                                // pathData[16], [17] and [24] are passed as the home
                                                // cell and range.
                                                didEscape = moveHero(gameObject, (byte) direction, true, x, y, range);
                                        }
                                } while (!didEscape && gameObject.flagByte < 50);
                                gameObject.flagByte = 0;
                                gameObject.tileX = 1;
                                gameObject.tileY = (byte) direction;
                                gameObject.tileZ = 0;
                                // Splits halfTileWidth over the walk frames. With width 20 and 6
                                // frames, hp = 3 and the leftover is 2, so mp = 6 / 2 = 3. When
                                // nothing is left over, mp = frames + 1, so no extra pixel lands
                                // inside one frame cycle. A zero frame count throws
                                // ArithmeticException.
                                gameObject.hp = (short) (level.halfTileWidth / gameObject.actorMap.frameCounts[gameObject.tileX][gameObject.tileY]);
                                int remainder = level.halfTileWidth
                                        - gameObject.actorMap.frameCounts[gameObject.tileX][gameObject.tileY] * gameObject.hp;
                                gameObject.mp = (short) (remainder > 0
                                        ? gameObject.actorMap.frameCounts[gameObject.tileX][gameObject.tileY] / remainder
                                        : gameObject.actorMap.frameCounts[gameObject.tileX][gameObject.tileY] + 1);
                                gameObject.stats[0] = gameObject.frameIndex[0];
                                gameObject.stats[1] = gameObject.frameIndex[1];
                        }
                }
        }

        // Steps the actor to the neighbouring cell that brings it nearer to (or farther from) the target.
        @SuppressWarnings("DuplicatedCode")
        private static boolean stepTowardTarget(ActorState actor, GameObject target, short x, short y, boolean approach) {
                byte desired = -1;
                byte backupDirection = -1;

                int cellX, cellY, distance2, distance = approach ? 2147483647 : -2147483648;
                short[] futurePosition = actor.velocityY;
                short[] cachePath = actor.pathData;

                for (byte dir = 0; dir < 4; ++dir) {
                        cellX = actor.position[0];
                        cellY = actor.position[1];
                        switch (dir) {
                                case 0 -> --cellY;
                                case 1 -> ++cellX;
                                case 2 -> ++cellY;
                                case 3 -> --cellX;
                        }

                        distance2 = manhattanDistance(cellX, cellY, target.position[0], target.position[1]);
                        boolean isBetter = approach ? distance2 < distance : distance2 > distance;
                        byte tile = level.cellFlags[cellY][cellX];
                        // Out-of-range cells, cells with any listed flag value and occupied cells
                        // are never chosen.
                        if (cellX > 0 && cellY > 0 && cellX <= level.terrain[0].length && cellY <= level.terrain.length
                                && isBetter && tile != 1 && tile != -127 && tile != -10 && tile != -9
                                && tile != -11 && tile != -25 && tile != -26 && tile != -37 && tile != -39 && tile != -4
                                && level.isCellFree(cellX, cellY)) {
                                // going back the same way toward an unchanged target is only a last resort
                                if (futurePosition[0] == cellX && futurePosition[1] == cellY
                                        && cachePath[x] == target.position[0] && cachePath[y] == target.position[1]) {
                                        // A backup does not update distance, so later directions
                                        // are still compared with the previous best.
                                        backupDirection = dir;
                                } else {
                                        distance = distance2;
                                        desired = dir;
                                }
                        }
                }

                // With no usable neighbour the actor stops. A non-player also drops back to AI
                // state 0, and false is returned.
                if (desired == -1) {
                        if (backupDirection == -1) {
                                actor.facing = 0;
                                actor.tileX = 0;
                                actor.tileZ = 0;
                                if (actor != player) {
                                        actor.pathData[0] = 0;
                                }

                                return false;
                        }

                        desired = backupDirection;
                }

                // Caching the target cell lets the next call recognise an unchanged target for the
                // backtrack rule.
                cachePath[x] = target.position[0];
                cachePath[y] = target.position[1];
                moveHero(actor, desired, false, (short) 0, (short) 0, (short) 0);
                boolean isDamageState = actor.phase == 4;
                // Phase 4 walks with animation row 2, otherwise row 1.
                actor.tileX = isDamageState ? 2 : 1;
                actor.tileY = desired;
                actor.tileZ = 0;
                // Same pixel split as in chooseNewDirection; cellX is reused here to hold the
                // leftover width.
                actor.hp = (short) (level.halfTileWidth / actor.actorMap.frameCounts[actor.tileX][actor.tileY]);
                cellX = level.halfTileWidth - actor.actorMap.frameCounts[actor.tileX][actor.tileY] * actor.hp;
                actor.mp = (short) (cellX > 0
                        ? actor.actorMap.frameCounts[actor.tileX][actor.tileY] / cellX
                        : actor.actorMap.frameCounts[actor.tileX][actor.tileY] + 1);
                actor.stats[0] = actor.frameIndex[0];
                actor.stats[1] = actor.frameIndex[1];
                return true;
        }

        @SuppressWarnings("DuplicatedCode")
        private static void updateGhost(ActorState gameObject) {
                int distance;
                short typeId = gameObject.actorMap.typeId;
                // When player.pathData[9] is set, every type except 309, 302 and 314 sees the
                // player at distance 9, whatever the real distance.
                if (player.pathData[9] != 0 && typeId != 309 && typeId != 302 && typeId != 314) {
                        distance = 9;
                } else {
                        distance = manhattanDistance(gameObject.position[0], gameObject.position[1], player.position[0],
                                player.position[1]);
                }

                short viewDistance = gameObject.pathData[26];
                short direction = gameObject.pathData[0];
                short _mode = gameObject.pathData[1];
                if (gameObject.facing == 0) {
                        // While player.pathData[13] is below 1, every ghost idles.
                        if (player.pathData[13] < 1) {
                                gameObject.pathData[0] = 0;
                                gameObject.tileX = 0;
                                gameObject.tileZ = 0;
                        } else if (_mode != 0) {
                                if (direction == 6) {
                                        if (System.currentTimeMillis() - gameObject.startTime > 6000L) {
                                                gameObject.tileZ = 0;
                                                gameObject.tileX = 0;
                                                gameObject.pathData[1] = 2;
                                                gameObject.pathData[0] = 0;
                                        }
                                } else if (gameObject == targetUnit && state == 2) {
                                        gameObject.pathData[0] = 5;
                                        gameObject.tileZ = 0;
                                        gameObject.tileX = 0;
                                } else if (direction != 4) {
                                        // In range (pathData[4] + 2) and in the same row or
                                        // column, it starts the attack wait facing the player.
                                        if (distance < gameObject.pathData[4] + 2
                                                && (player.position[0] == gameObject.position[0]
                                                || player.position[1] == gameObject.position[1])) {
                                                if (direction != 3) {
                                                        gameObject.pathData[0] = 3;
                                                        gameObject.tileZ = 0;
                                                        gameObject.tileX = 0;
                                                        gameObject.tileY = directionTo(gameObject, player);
                                                        gameObject.timer = System.currentTimeMillis();
                                                }
                                        } else if (distance < viewDistance) {
                                                resetGhostTarget(gameObject, direction);
                                        } else if (direction == 1 || direction == 3) {
                                                gameObject.pathData[0] = 2;
                                                gameObject.tileZ = 0;
                                                gameObject.tileX = 0;
                                                gameObject.timer = System.currentTimeMillis();
                                        } else if (direction == 2) {
                                                if (System.currentTimeMillis() - gameObject.timer > 3000L) {
                                                        gameObject.pathData[0] = 0;
                                                        gameObject.pathData[16] = gameObject.position[0];
                                                        gameObject.pathData[17] = gameObject.position[1];
                                                }
                                        }
                                }
                        }

                        short aiState = gameObject.pathData[0];
                        switch (aiState) {
                                case 0:
                                        // Every inner branch returns, so control never falls
                                        // through into case 1.
                                        switch (_mode) {
                                                case 1:
                                                case 3:
                                                        // Modes 1 and 3 wander only within distance 10 of
                                                        // the player, otherwise they stand still.
                                                        if (aiState != 6 && distance < 10) {
                                                                chooseNewDirection(gameObject);
                                                                return;
                                                        }

                                                        gameObject.tileX = 0;
                                                        gameObject.tileZ = 0;
                                                        return;
                                                case 2:
                                                case 0:
                                                        // Modes 0 and 2 turn to a random facing with 30%
                                                        // chance at most every 1500 ms.
                                                        if (System.currentTimeMillis() - gameObject.timer > 1500L) {
                                                                gameObject.timer = System.currentTimeMillis();
                                                                if (randomInRange(0, 100) < 30) {
                                                                        gameObject.tileY = randomInRange(0, 3);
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
                                        long lag = gameObject.pathData[5];
                                        // Waits pathData[5] ms since startTime, then plays the
                                        // attack animation row 3.
                                        if (System.currentTimeMillis() - gameObject.startTime > lag) {
                                                gameObject.pathData[0] = 4;
                                                gameObject.tileX = 3;
                                                gameObject.startTime = System.currentTimeMillis();
                                                return;
                                        }
                                        break;
                                }
                                case 4: {
                                        int frameTime = elapsedMs2
                                                / gameObject.actorMap.speedTable[gameObject.tileX][gameObject.tileY];
                                        if (System.currentTimeMillis() - gameObject.timer > frameTime) {
                                                gameObject.timer = System.currentTimeMillis();
                                                ++gameObject.tileZ;
                                                if (gameObject.tileZ == gameObject.actorMap.frameCounts[gameObject.tileX][gameObject.tileY]) {
                                                        gameObject.pathData[0] = 3;
                                                        gameObject.tileZ = 0;
                                                        if (player.pathData[8] == 1) {
                                                                player.pathData[8] = 0;
                                                        }

                                                        // cooldowns is passed to computeDamage and read
                                                        // afterwards.
                                                        switch (computeDamage(gameObject, cooldowns)) {
                                                                case 0: {
                                                                        short screenX = (short) (instance.renderer2.getX() >> 1);
                                                                        short screenY = (short) (instance.baseY - (instance.battleMenu.height << 1)
                                                                                - hud.style);
                                                                        // In screen state 15 with condition (3, 4) this sets
                                                                        // deathPending, cuts menuTimeMs by
                                                                        // player.pathData[2] and starts transition 28.
                                                                        if (instance.screenState == 15 && hasCondition((byte) 3, (byte) 4)) {
                                                                                deathPending = true;
                                                                                menuTimeMs -= (long) player.pathData[2];
                                                                                allocateEntity(screenX,
                                                                                        (short) (screenY + (textRenderer.style << 1) + textRenderer.style),
                                                                                        (short) 38, (short) 0, (short) 2);
                                                                                instance.transition((byte) 28);
                                                                        } else {
                                                                                allocateEntity(screenX, screenY, (short) 21,
                                                                                        (short) 0, (short) 2);
                                                                        }
                                                                        break;
                                                                }
                                                                case 1:
                                                                        if (equipSlots[0] == 4) {
                                                                                // The ghost takes back scaledStat(4, 3) percent of
                                                                                // the damage. With 25 and cooldowns[1] of 40 that is
                                                                                // 25 * 40 / 100 = 10.
                                                                                hurtActor(gameObject,
                                                                                        (short) (scaledStat((short) 4, (short) 3) * cooldowns[1] / 100));
                                                                        }

                                                                        takeDamage(cooldowns[1]);
                                                                        break;
                                                                case 2: {
                                                                        short screenX = (short) (gameObject.frameIndex[0] - level.originOffset[0]);
                                                                        short screenY = (short) (gameObject.frameIndex[1]
                                                                                - (short) gameObject.actorMap.yOffsetTable[gameObject.tileX][gameObject.tileY]
                                                                                - level.originOffset[1] - hud.style);
                                                                        // cooldowns[0] must be 0 to 3 to index
                                                                        // BASE_STAT_VALUES.
                                                                        allocateEntity(screenX, screenY, BASE_STAT_VALUES[cooldowns[0]],
                                                                                (short) 0, (short) 2);
                                                                        break;
                                                                }
                                                                default:
                                                                        break;
                                                        }

                                                        gameObject.tileX = 0;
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
         * Starts a chase unless already chasing. Clearing velocityY to -1 means the first steps
         * never count as backtracking. The player's cell goes into the ghost cache slots 19/20.
         */
        private static void resetGhostTarget(ActorState gameObject, short direction) {
                if (direction != 1) {
                        gameObject.velocityY[0] = gameObject.velocityY[1] = -1;
                        gameObject.pathData[0] = 1;
                        gameObject.pathData[19] = player.position[0];
                        gameObject.pathData[20] = player.position[1];
                }
        }

        /**
         * Re-anchors every entity's wander home at its current cell and resets its attempt
         * counter. Every list item must be an ActorState or the cast throws.
         */
        private static void resetGhostPositions() {
                int count = level.entityList.size;
                Object[] items = level.entityList.items;

                for (int i = 0; i < count; ++i) {
                        ActorState gameObject = (ActorState) items[i];
                        gameObject.pathData[16] = gameObject.position[0];
                        gameObject.pathData[17] = gameObject.position[1];
                        gameObject.flagByte = 0;
                }
        }
}
