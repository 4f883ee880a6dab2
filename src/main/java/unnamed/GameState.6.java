package unnamed;

public final class GameState extends BaseCanvas implements Runnable, GameCallback {

    public static final byte ACTION_ATTACK = -25;
    public static final byte ACTION_DEFEND = -26;
    public static final byte ACTION_MAGIC = -4;
    public static final byte ACTION_ESCAPE = -127;

    public static final String CONFIG_STORE_NAME = "c";
    public static final String LEFT_TAG = "a";

    public static boolean paused3 = false;
    public static short[][] boardTiles = null;
    public static byte[] levelData = null;
    public static short[] columnCounts = null;
    public static Character player = null;
    public static boolean[] flags2 = null;
    public static byte difficulty = 0;
    public static short counter = 0;
    public static short bits = 0;
    public static boolean autoAdvance = false;
    public byte screenState = -1;
    public byte lastState = -1;
    public short[] cursor;

    public short firstVisibleCol;
    public Viewport renderer2 = null;

    // Handles a single key event. In manual-advance mode it moves the cursor
    // one cell; in auto-advance mode it jumps ahead to the next usable row.
    private void processKey(int key, boolean confirm) {
        short savedRow = cursor[0];
        short savedCol = cursor[1];
        // Confirm events skip all navigation and only react to key 9.
        if (!confirm) {
            boolean needRepaint = true;
            switch (key) {
                case 1:
                    if (!autoAdvance) {
                        setMode(22);
                    }
                    break;

                case 2:
                    if (!autoAdvance) {
                        --cursor[1];
                        // At the left edge the clamp cancels the repaint, but a true result from
                        // moveCursor can still bring it back.
                        if (cursor[1] < 0) {
                            cursor[1] = 0;
                            needRepaint = false;
                        }

                        if (!autoAdvance) {
                            boolean moved = this.moveCursor(0, -1);
                            needRepaint = needRepaint || moved;
                        }
                    }
                    break;

                case 3:
                    if (!autoAdvance) {
                        setMode(14);
                    }
                    break;

                case 4:
                    if (cursor[0] > 0) {
                        --cursor[0];
                    }

                    if (!autoAdvance) {
                        this.moveCursor(-1, 0);
                    }
                    break;

                case 5:
                    if (autoAdvance) {
                        setMode(33);
                    }
                    break;

                case 6:
                    ++cursor[0];
                    if (cursor[0] >= columnCounts.length) {
                        cursor[0] = (short) (columnCounts.length - 1);
                        needRepaint = false;
                    }

                    if (!autoAdvance) {
                        this.moveCursor(1, 0);
                    }
                    break;

                case 7:
                    prepareText((short) 139);
                    counter = 0;
                    // Entering mode 31 starts bits at -2. In that screen keys 2 and 8 then set it
                    // to 2 or -2.
                    bits = -2;
                    this.setMode(31);
                    break;

                case 8:
                    if (!autoAdvance) {
                        ++cursor[1];
                        if (cursor[1] >= boardTiles[cursor[0]].length) {
                            --cursor[1];
                            needRepaint = false;
                        }

                        if (!autoAdvance) {
                            boolean moved = this.moveCursor(0, 1);
                            needRepaint = needRepaint || moved;
                        }
                    }
                    break;

                case 10:
                case 11:
                    if (!autoAdvance) {
                        // Usually returns to the previous state, but state 29 goes to state 12
                        // instead.
                        if (this.lastState != 29) {
                            setMode(lastState);
                        } else {
                            setMode(12);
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
                    if (autoAdvance) {
                        // In auto-advance mode the column is never chosen by the user; it always
                        // comes from levelData for the current row.
                        cursor[1] = (short) levelData[cursor[0]];
                        // A row is skipped when its stored column equals the row length or exceeds
                        // player.stats[12] plus one. Key 4 searches upward and every other key
                        // searches downward.
                        if (cursor[1] == boardTiles[cursor[0]].length || player.stats[12] + 1 < levelData[cursor[0]]) {
                            if (key == 4) {
                                --cursor[0];
                                if (cursor[0] >= 0) {
                                    skipToUpdate = true;
                                } else {
                                    // The search ran off the top, so the cursor goes back to where
                                    // it was before the key was handled.
                                    cursor[0] = savedRow;
                                    cursor[1] = savedCol;
                                }
                            } else {
                                ++cursor[0];
                                if (cursor[0] != boardTiles.length) {
                                    skipToUpdate = true;
                                } else {
                                    // The search ran off the bottom, so the cursor is restored the
                                    // same way.
                                    cursor[0] = savedRow;
                                    cursor[1] = savedCol;
                                }
                            }
                        }
                        continue;
                    }

                    // Clamp row to valid range.
                    if (cursor[0] < 0) {
                        cursor[0] = (short) (byte) boardTiles.length;
                        needRepaint = false;
                        skipToUpdate = true;
                    }

                    // Re-centre the viewport if the cursor has drifted out of view.
                    if (cursor[1] < this.firstVisibleCol) {
                        needRepaint = true;
                    }

                    // The viewport shows three columns, from firstVisibleCol to firstVisibleCol +
                    // 2.
                    if (cursor[1] >= this.firstVisibleCol + 3) {
                        needRepaint = true;
                    }

                    // After a vertical move, the column is clamped to the last index of the new
                    // row, whose length may differ from the old one.
                    if ((key == 4 || key == 6)
                            && cursor[1] >= boardTiles[cursor[0]].length) {
                        cursor[1] = (short) (boardTiles[cursor[0]].length - 1);
                        skipToUpdate = true;
                    }
                }

                if (needRepaint) {
                    System.currentTimeMillis();
                    cursor[2] = 1;
                    // This keeps the cursor in the middle of the three visible columns. For
                    // example, column 5 gives a first visible column of 4, showing 4 to 6, and
                    // column 0 clamps to 0.
                    firstVisibleCol = (short) (cursor[1] - 1);
                    if (firstVisibleCol < 0) {
                        firstVisibleCol = 0;
                    }

                    this.renderer2.refresh();
                }
                return;
            }
        }
        if (key == 9) {
            setMode((byte) 10);
        }
    }

    public final void setMode(int mode) {
        // setMode and setLayer share moveCursor, told apart by the second argument, 1 or 2. The
        // value is narrowed to a byte.
        this.moveCursor((byte) mode, (byte) 1);
    }

    public final void setLayer(int layer) {
        this.moveCursor((byte) layer, (byte) 2);
    }

    // Reacts to a key press depending on the current screen, mostly by shifting the bit sequence.
    private void updateBits(int key) {
        switch (this.screenState) {
            case 9:
                if (key == 9) {
                    // Passing confirm=true routes key 9 to the branch that switches to mode 10.
                    processKey(key, true);
                    renderer2.refresh();
                }
                return;
            case 14:
                switch (key) {
                    case 9:
                        if (difficulty > 0) {
                            setMode((byte) 11);
                        }
                    // Key 9 falls through here, so bits shifts on every key in this screen,
                    // including confirm.
                    default:
                        // The cast drops bits shifted past 16, so -2 becomes -4, and so on.
                        bits = (short) (bits << 1);
                }
                return;
            case 30:
                bits = (short) (bits << 1);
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

                bits = step;
                return;
            case 35:
                bits = (short) (bits << 1);
                return;
            default:
                return;
        }
    }
}
