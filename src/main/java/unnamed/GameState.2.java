package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Painter implements Runnable, Listener {

    public static final byte ACTION_ATTACK = -25;

    public static final byte ACTION_DEFEND = -26;

    public static final byte ACTION_ITEM = -37;

    public static final byte ACTION_ESCAPE = -127;

    public static final byte ACTION_CANCEL = -2;

    public static final String CONFIG_STORE_NAME = "c";

    public static int levelNumber = 1;

    /**
     * Indexed [column][row]. A value of -1 marks an empty cell.
     */
    public static short[][] boardTiles = null;

    /**
     * Per column, the only row open in autoAdvance mode.
     */
    public static byte[] levelData = null;

    /**
     * Per column, the string id of its label.
     */
    public static short[] columnCounts = null;

    /** Condition entries [column, row, value], see lookupValue(). */
    public static short[][] activeConditions = null;

    /** Number of used entries in activeConditions. */
    public static byte activeCount = 0;

    public static short[][] itemTable = null;

    public static short[][][] frameTable = null;

    public static TileGrid level = null;

    public static ActorState player = null;

    public static ProgressBar assets = null;

    public static boolean[] flags2 = null;

    /**
     * Item indexes into itemTable, of which the first difficulty entries are used.
     */
    public static byte[] buffer = null;

    public static byte difficulty = 0;

    /**
     * -1 marks an empty slot.
     */
    public static byte[] equipSlots = new byte[3];

    public static byte activeSlot = -1;

    public static ActorState[] activeUnits = null;

    /** Number of used entries in activeUnits. */
    public static byte activeCount2 = 0;

    public static short lastAttackType = -3;

    public static boolean lastAlt = false;

    public static short[][] enemyPositions = null;

    /**
     * pathData indexes for each list cell. Must fit damageTable's 2 by 3 shape.
     */
    public static short[][] labelIds = null;

    public static short[][] damageTable = new short[2][3];

    public byte screenState = -1;

    public byte lastState = -1;

    public SaveStore strings = null;

    public static long lastComboTime = 0L;

    public static int scrollX = 0;

    public static int scrollY = 0;

    public static int viewWidth = 0;

    public static int viewHeight = 0;

    public byte introPhase = 0;

    public byte menuRow = 0;

    public Sprite ambientMusic = null;

    public TileMap2 arrowSprite = null;

    public TileMap2 bannerSprite = null;

    public static TextLayer textRenderer = null;

    public static TextLayer hud = null;

    public static TextLayer largeTextRenderer = null;

    public static Font smallFont = null;

    public static Font font = null;

    public static Font bodyFont = null;

    public static short[][] frameTable2 = null;

    public boolean[][] menuItemEnabled = null;

    public TileMap2 buttonPanel = null;

    public TileMap2 bannerPanel = null;

    public TileMap2 buttonPanel2 = null;

    public ProgressBar battleMenu = null;

    /**
     * Board cursor as [column, row, mode]. Mode 1 draws the marker on the cell.
     */
    public short[] cursor = null;

    public Sprite backdrop = null;

    /**
     * Used as the first visible row of boardTiles.
     */
    public short firstVisibleCol = 0;

    public static StringBuffer textBuffer = null;

    public static StringBuffer lineBuffer = null;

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

    public static short counter2 = 0;

    public static short[] ranks = null;

    /** Floating texts: [x, y, value, frame, yOffset, kind]. */
    public static short[][] activeEffects = null;

    public static int effectCount = 0;

    public static boolean autoAdvance = false;

    public boolean busyFlag = false;

    private long lastBlinkA;

    private boolean blinkOn3 = true;

    private long lastBlinkB;

    private boolean blinkState;

    private static boolean firstRun = true;

    public static short maxValue = 0;

    private void drawScreen(Graphics g) {
        final int thirdHeight = viewHeight / 3;
        final int thirdWidth = viewWidth / 3;
        final int halfHeight = viewHeight >> 1;
        final int halfWidth = viewWidth >> 1;
        // Background
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        final short[] pathData = player.pathData;
        bannerSprite.paintCell(g, bannerSprite.primaryMax >> 1, bannerSprite.secondaryMax >> 1);

        drawLabeledValue(g, (short) 10, (short) 0x9a, pathData[12], -1, ((viewWidth - bannerSprite.primaryMax >> 1) + bannerSprite.primaryMax), 10, true, '\0');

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
        textRenderer.render(g, textBuffer, 0, textRenderer.style, (textRenderer.mode << 1), 0, 2, false, 0);

        // Right soft key at the bottom-right corner
        textBuffer.setLength(0);
        textBuffer.append("3\u00e7");
        textRenderer.render(g, textBuffer, (viewWidth - (textRenderer.mode << 1)), textRenderer.style, (textRenderer.mode << 1), 0, 2, false, 0);
    }

    private void drawStatusLine(Graphics g, final int rowY) {
        textBuffer.setLength(0);
        lineBuffer.setLength(0);
        strings.readString((short) 181, false, lineBuffer);
        textBuffer.append((Object) lineBuffer).append(" - ");
        // counter2 must be a valid index into ranks.
        strings.readString(ranks[counter2], false, lineBuffer);

        textBuffer.append((Object) lineBuffer);
        textRenderer.render(g, textBuffer, 0, rowY << 1, viewWidth, 0, textBuffer.length(), false, 0);
    }

    private void drawPlayfield(Graphics g, boolean showUnits) {
        if (activeCount2 > 0 && screenState != 25 && showUnits) {
            ProgressBar bar = assets;
            byte unitCount = activeCount2;
            ActorState[] units = activeUnits;
            final int halfBarWidth = bar.width >> 1;
            for (int index = 0; index < unitCount; ++index) {
                ActorState unit = units[index];
                // Screen position is the unit's position minus the level origin. Y is also raised
                // by the height stored for the unit's tile, so the bar sits above the unit.
                int unitX = unit.frameIndex[0] - level.originOffset[0];
                int unitY = unit.frameIndex[1] - (short) unit.actorMap.cellSlots[unit.tileX][unit.tileY] - level.originOffset[1];
                bar.onKeyDown(unit.pathData[11]);
                bar.setValue(unit.pathData[21]);
                // The bar is centred on the unit and drawn just above it.
                bar.paint(g, unitX - halfBarWidth, unitY - bar.height);
            }
        }

        final short stage = player.pathData[12];
        final int boxY = hudY2 + (showUnits ? 0 : (largeTextRenderer.style << 1));
        // && binds tighter than ||. The HUD bar is hidden in state 25, and in states 12, 20, 23,
        // 36, 37 and 43 unless lastState is not 25 and bounce is below minus one line height.
        if (screenState != 25 && (screenState != 12 && screenState != 20 && screenState != 36 && screenState != 37
                && screenState != 23 && screenState != 43 || lastState != 25 && bounce < -largeTextRenderer.style)) {
            final short timerValue;
            // While pathData[16] is below 1 the bar blinks every 250 ms. Otherwise it is always
            // shown.
            if ((timerValue = player.pathData[16]) < 1) {
                // Blink while the value has run out
                if (System.currentTimeMillis() - lastBlinkB > 250L) {
                    blinkState = !blinkState;
                    lastBlinkB = System.currentTimeMillis();
                }
            } else {
                blinkState = true;
            }

            if (blinkState) {
                battleMenu.onKeyDown(frameTable[0][8][stage]);
                battleMenu.setValue(timerValue);
                battleMenu.row = 3;
                battleMenu.paint(g, hudY, (hudX + battleMenu.height - bounce - ((bounce < 0) ? (largeTextRenderer.style << 1) : 0)));
            }
        }

        if (firstRun) {
            battleMenu.onKeyDown(frameTable[0][0][stage]);
            battleMenu.setValue(player.pathData[13]);
            battleMenu.row = 0;
            battleMenu.paint(g, hudY, hudX);
        }

        // First counter box
        int boxX = hudHeight;
        buttonPanel2.paint(g, 0, 0, 0, boxX, hudWidth);

        textBuffer.setLength(0);
        textBuffer.append(player.pathData[5]);
        // The number starts 1.5 cell widths right of the box. For example, 16-pixel cells put it
        // 24 pixels right.
        int textX = boxX + (buttonPanel2.primaryMax + (buttonPanel2.primaryMax >> 1));
        largeTextRenderer.render(g, textBuffer, textX, hudWidth, (largeTextRenderer.mode << 1), 0, textBuffer.length(), false, 0);
        // The number is rendered two characters wide, but the next box starts three characters on.
        textX += (largeTextRenderer.mode * 3);

        // Second counter box
        buttonPanel2.paint(g, 0, 0, 1, textX, hudWidth);

        textX += (buttonPanel2.primaryMax + (buttonPanel2.primaryMax >> 1));
        textBuffer.setLength(0);
        textBuffer.append(player.pathData[14]);
        largeTextRenderer.render(g, textBuffer, textX, hudWidth, (largeTextRenderer.mode << 1), 0, textBuffer.length(), false, 0);

        if ((screenState != 12 && screenState != 20 && screenState != 36 && screenState != 37
                && screenState != 23 && screenState != 43) || bounce != 0) {
            short barMax = 0;
            short barValue = 0;
            int barRow = 0;

            // In states 15 and 25 the bar fills as waitTicks counts down. With maxValue 30 and
            // waitTicks 10 it shows 20 of 30. State 16 is empty while pathData[8] is 1. States 17
            // and 18 are always empty, and 19 and 28 are always full.
            switch (screenState) {
                case 15:
                case 25:
                    barMax = maxValue;
                    barValue = (short) (maxValue - waitTicks);
                    barRow = 2;
                    break;

                case 16:
                    barMax = player.pathData[2];
                    barValue = player.pathData[8] == 1 ? (short) 0 : (short) (barMax - waitTicks);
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

            battleMenu.onKeyDown(barMax);
            battleMenu.row = (byte) barRow;
            battleMenu.setValue(barValue);
            // When bounce is negative the bar is pushed down two extra line heights. The timer bar
            // above is raised by the same amount.
            final int barY = baseY + bounce + ((bounce < 0) ? (largeTextRenderer.style << 1) : 0);
            battleMenu.paint(g, msgAnchorX, barY);
        }

        final short mode8 = player.pathData[8];
        final int boxX2 = hudX2;

        // Frame 2 when pathData[8] is 1, otherwise frame 4.
        buttonPanel2.paint(g, 0, 0, (mode8 == 1 ? 2 : 4), boxX2, boxY + bounce);

        int flashX = boxX2 + (buttonPanel2.primaryMax << 1);

        // While pathData[9] is nonzero, frame 3 blinks every 250 ms two cell widths right of the
        // box.
        if (player.pathData[9] != 0) {
            if (System.currentTimeMillis() - lastBlinkA > 250L) {
                blinkOn3 = !blinkOn3;
                lastBlinkA = System.currentTimeMillis();
            }

            if (blinkOn3) {
                buttonPanel2.paint(g, 0, 0, 3, flashX, boxY + bounce);
            }
        }

        // Last attack indicator, shown for one second
        if ((System.currentTimeMillis() - lastComboTime) < 1000L) {
            // lastAlt picks the full status list over a single icon for lastAttackType.
            if (lastAlt) {
                paintStatusList(g, lastAttackType, baseY - buttonPanel.secondaryMax - (buttonPanel.secondaryMax >> 1), viewWidth, false);
            } else {
                final short frame = getRuleValue(lastAttackType, (short) 2);
                buttonPanel.paint(g, 0, 0, frame, (viewWidth >> 1) - (buttonPanel.secondaryMax >> 1), baseY - buttonPanel.secondaryMax - (buttonPanel.secondaryMax >> 1));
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
                        textLayer.render(g, lineBuffer, effectX - (halfLength * largeTextRenderer.mode), effectY, (length * textLayer.mode), 0, length, false, 0);
                        break;

                    case 2:
                        lineBuffer.setLength(0);
                        strings.readString(activeEffects[index][2], false, lineBuffer);
                        int textLength = lineBuffer.length();
                        textRenderer.render(g, lineBuffer, effectX - ((textLength >> 1) * textRenderer.mode), effectY, (textLength * textRenderer.mode), 0, textLength, false, 0);
                        break;

                    case 3:
                        final int countX = effectX - (textRenderer.mode << 1);
                        lineBuffer.append(" X ");
                        final int countLength = lineBuffer.length();
                        textRenderer.render(g, lineBuffer, countX, effectY, (textRenderer.mode * 5), 0, countLength, false, 0);
                        // For example, value 5 gives "5 X ", 4 characters, so the icon starts 4
                        // character widths after countX.
                        buttonPanel2.paint(g, 0, 0, activeEffects[index][3], (countX + (countLength * textRenderer.mode)), effectY - (buttonPanel2.secondaryMax >> 1));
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
        final int halfIconWidth = bannerPanel.primaryMax >> 1;
        final int halfIconHeight = bannerPanel.secondaryMax >> 1;
        final int iconOffsetX = halfBoxWidth - halfIconWidth;
        final int iconOffsetY = halfBoxHeight - halfIconHeight;
        // selected is read before the reset to 0 below, so the reset only shows from the next
        // frame on. On the frame that finds activeSlot at -1, the window starts at index -2 and
        // only its third entry can be filled.
        final byte selected = activeSlot;
        final byte[] slots = buffer;
        final byte slotCount = difficulty;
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
            final short frame = scaledStat((short) equipSlots[2], (short) 2);
            bannerPanel.paint(g, 0, 0, frame, leftX + iconOffsetX, leftY + iconOffsetY);
        }

        // Right box
        backgroundImage.draw(g, rightX, rightY, (byte) 0);

        if (equipSlots[1] != -1) {
            final short frame = scaledStat((short) equipSlots[1], (short) 2);
            bannerPanel.paint(g, 0, 0, frame, rightX + iconOffsetX, rightY + iconOffsetY);
        }

        // Middle box
        backgroundImage.draw(g, middleX, middleY, (byte) 0);

        if (equipSlots[0] != -1) {
            final short frame = scaledStat((short) equipSlots[0], (short) 2);
            bannerPanel.paint(g, 0, 0, frame, middleX + iconOffsetX, middleY + iconOffsetY);
        }

        // Bottom box
        int bottomY = viewHeight - (thirdHeight / 2) - halfBoxHeight;
        backgroundImage.draw(g, (viewWidth >> 1) - halfBoxWidth, bottomY, (byte) 0);

        final int[] visible = new int[3];

        if (difficulty > 0) {
            if (activeSlot == -1) {
                activeSlot = 0;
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
                    bannerPanel.paint(g, 0, 0, frame, iconX, iconY);
                }
                iconX += thirdWidth;
            }

            int arrowY = viewHeight - (thirdHeight / 2) - iconOffsetY / 2;

            // Arrows appear only when there are slots beyond the visible selection on that side.
            if (selected > 0) {
                // Left arrow
                arrowSprite.paint(g, 0, 0, 1, 0, arrowY);
            }

            int arrowX = viewWidth - arrowSprite.primaryMax;

            if (selected < difficulty - 1) {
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
        textRenderer.render(g, textBuffer, 0, viewHeight - (textRenderer.style >> 1) - textRenderer.style, viewWidth, 0, textBuffer.length(), false, 0);
    }

    private void drawList(Graphics g, int centerX, int top, int rightX, int columnWidth, int midY, int halfHeight) {
        final short[] pathData = player.pathData;

        // Each list cell shows the pathData entry whose index labelIds holds. damageTable is 2 by
        // 3, so labelIds must not exceed that shape.
        for (int row = 0; row < labelIds.length; ++row) {
            for (int col = 0; col < labelIds[row].length; ++col) {
                damageTable[row][col] = pathData[labelIds[row][col]];
            }
        }

        final short[] columnX = new short[]{(short) (columnWidth / 2), (short) centerX, (short) (viewWidth - columnWidth / 2)};

        // Rows are spaced by twice the larger of the bar height and the text line height.
        final short rowOffset = (short) ((battleMenu.height > textRenderer.style ? battleMenu.height : (short) textRenderer.style) << 1);
        final short[] rowY = new short[]{
            (short) (midY - halfHeight + rowOffset),
            (short) (midY - halfHeight + (bodyFont.getHeight() + bodyFont.getHeight() / 3 + rowOffset))
        };
        // Overwrites the cell copied above with pathData[13].
        damageTable[1][2] = pathData[13];

        for (int row = 0; row < labelIds.length; ++row) {
            short y = rowY[row];

            for (int col = 0; col < labelIds[row].length; ++col) {
                short x = columnX[col];

                drawLabeledValue(g, enemyPositions[row][col], (short) 0, damageTable[row][col], -1, x, y, true, '\0');
            }
        }

        ProgressBar bar;
        short barMax;

        // frameTable[0][9][stage + 1] is the threshold of the next stage. At the last stage there
        // is none, so a maximum of 1 is used instead.
        if (player.pathData[12] + 1 < frameTable[0][9].length) {
            bar = battleMenu;
            barMax = frameTable[0][9][player.pathData[12] + 1];
        } else {
            bar = battleMenu;
            barMax = 1;
        }

        bar.onKeyDown(barMax);
        int base = 0;

        // The bar shows progress within the current stage only. For stage 2 with frameTable[0][9]
        // holding 100 at [2], base is 99, and the bar's maximum and value are both shifted down by
        // 99. Stages 0 and 1 use base 0.
        if (player.pathData[12] > 1) {
            base = frameTable[0][9][player.pathData[12]] - 1;
        }

        battleMenu.onKeyDown(battleMenu.max - base);
        battleMenu.setValue((short) (player.pathData[19] - base));
        battleMenu.row = 1;
        battleMenu.paint(g, viewWidth >> 1, midY - halfHeight);
        strings.readString((short) 250, false, textBuffer);
        int labelWidth = textRenderer.mode * textBuffer.length();
        textRenderer.render(g, textBuffer, rightX - labelWidth - textRenderer.mode, midY - halfHeight, labelWidth, 0, textBuffer.length(), false, 0);
    }

    private void drawChoices(Graphics g, int top, int areaHeight) {
        byte count = (byte) frameTable2[menuRow].length;
        // The entries plus half-line gaps between them. For example, 3 entries at a line height of
        // 12 give 36 + 12 = 48.
        int listHeight = count * textRenderer.style + (count - 1) * textRenderer.style / 2;
        int fillCount = viewWidth / textRenderer.mode - 3;
        int open;
        int close;
        int fill;
        textBuffer.setLength(0);
        if (!menuItemEnabled[menuRow][introPhase]) {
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
        final int highlightY = top + ((areaHeight >> 1) - (listHeight >> 1)) + (textRenderer.style >> 1) * 3 * introPhase;
        textRenderer.render(g, textBuffer, 0, highlightY, viewWidth, 0, textBuffer.length(), false, 0);
        final int[][] positions = new int[count][2];

        int itemY = top + ((areaHeight >> 1) - (listHeight >> 1));
        int item = 0;
        while (item < count) {
            strings.readString(frameTable2[menuRow][item], true, textBuffer);
            int length = textBuffer.length();
            int textWidth = length * textRenderer.mode;
            int itemX = scrollX + viewWidth / 2 - textWidth / 2;

            textRenderer.render(g, textBuffer, itemX, itemY, 0, 0, length, false, 0);

            positions[item][0] = itemX;
            positions[item][1] = itemY;
            itemY += (textRenderer.style >> 1) * 3;
            ++item;
        }
    }

    private void drawTitle(Graphics g) {
        final int top = scrollY;
        final int centerX = viewWidth / 2;
        final int startY = viewHeight - (ambientMusic.getTileHeight() + smallFont.getHeight() / 3 * 4);
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        drawChoices(g, top + ambientMusic.getTileHeight(), startY);

        // Label with the small font at the very bottom
        int textX = scrollX + centerX;
        int textY = scrollY + viewHeight - (smallFont.getHeight() / 3);
        g.setColor(-14960869);
        g.setFont(smallFont);
        strings.readString((short) 36, true, textBuffer);
        g.drawString(textBuffer.toString(), textX, textY, Graphics.BASELINE | Graphics.HCENTER);

        int imageX = scrollX + centerX - ambientMusic.getTileWidth() / 2;
        int imageY = scrollY + ((viewHeight - startY) >> 1) - (ambientMusic.getTileHeight() >> 1);
        ambientMusic.draw(g, imageX, imageY, (byte) 0);
    }

    private void drawGrid(Graphics g) {
        final int halfViewHeight = viewHeight >> 1;
        final int halfViewWidth = viewWidth >> 1;
        final int labelGap = textRenderer.style / 3;
        final int arrowHeight = arrowSprite.secondaryMax;
        final int halfButtonWidth = buttonPanel.primaryMax >> 1;
        final int cellGap = arrowHeight / 3;
        final int halfArrowWidth = arrowSprite.primaryMax >> 1;
        final int gridHeight = textRenderer.style * 5 / 3 + 3 * buttonPanel.secondaryMax + arrowHeight * 5 / 3 + arrowHeight;
        // Equal gaps before, between and after the columns. For example, 240 wide with 3 columns
        // of 48 gives (240 - 144) / 4 = 24.
        final int columnGap = (viewWidth - buttonPanel.primaryMax * boardTiles.length) / (boardTiles.length + 1);

        final short markerWidth = backdrop.getTileWidth();
        final int halfMarkerWidth = markerWidth >> 1;
        final byte titleY = textRenderer.style;
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        if (!autoAdvance) {
            strings.readString((short) 2, false, textBuffer);
            int length = textBuffer.length();

            final int titleX = scrollX + halfViewWidth - length * textRenderer.mode / 2;
            textRenderer.render(g, textBuffer, titleX, titleY, 0, 0, length, false, 0);
        }

        int columnX = scrollX + columnGap;
        for (int column = 0; column < boardTiles.length; column++) {
            int labelY = scrollY + halfViewHeight - gridHeight / 2;
            strings.readString(columnCounts[column], false, textBuffer);
            int length = textBuffer.length();
            int labelX = columnX + halfButtonWidth - length * textRenderer.mode / 2;
            textRenderer.render(g, textBuffer, labelX, labelY, 0, 0, length, false, 0);
            int lastCharX = labelX + textRenderer.mode;
            // Redraws the label's last character with the large renderer, one character width
            // right of the label start.
            largeTextRenderer.render(g, textBuffer, lastCharX, labelY, 0, length - 1, 1, false, 0);

            final int arrowX = columnX + halfButtonWidth - halfArrowWidth;
            int cellY = labelY + (labelGap + textRenderer.style);

            // Shows three rows starting at firstVisibleCol. boardTiles[column] must have at least
            // firstVisibleCol + 3 entries unless the break below is reached first.
            for (int row = firstVisibleCol; row < firstVisibleCol + 3; row++) {
                short tile;
                if ((tile = boardTiles[column][row]) > -1) {
                    short frame = getRuleValue(tile, (short) 2);
                    // The tile under the cursor is left out unless cursor[2] is 1. In that case
                    // the tile is drawn and the backdrop marker is added on top.
                    if (cursor[0] != column || cursor[1] != row || cursor[2] == 1) {
                        buttonPanel.paint(g, 0, 0, frame, columnX, cellY);
                    }

                    boolean locked = false;
                    boolean hasValue = hasCondition((byte) column, (byte) row);
                    if (autoAdvance) {
                        // In autoAdvance mode only the cell at row levelData[column] is open, and
                        // only once pathData[12] + 1 reaches that row. Otherwise a cell is open
                        // only when it has a condition entry.
                        if (levelData[column] != row || player.pathData[12] + 2 - 1 < levelData[column]) {
                            locked = true;
                        }
                    } else if (!hasValue) {
                        locked = true;
                    }

                    if (hasValue) {
                        final short value = lookupValue(column, row);
                        textBuffer.setLength(0);
                        textBuffer.append(value);
                        largeTextRenderer.render(g, textBuffer, columnX + largeTextRenderer.mode / 2, cellY + largeTextRenderer.style / 2, 0, 0, textBuffer.length(), false, 0);
                    }

                    if (cursor[0] == column && cursor[1] == row && cursor[2] == 1) {
                        backdrop.draw(g, columnX + markerWidth, cellY + halfMarkerWidth, (byte) 0);
                    }

                    if (locked) {
                        // Frame 24 is painted last so it covers the tile, its value and the
                        // marker.
                        buttonPanel.paint(g, 0, 0, 24, columnX, cellY);
                    }
                } else if (row > 1) {
                    // Empty cell: continue the connecting line through it
                    int endY = cellY + cellGap + buttonPanel.secondaryMax;
                    int lineY = cellY;
                    if (firstVisibleCol != row) {
                        lineY -= arrowSprite.secondaryMax + (arrowSprite.secondaryMax >> 1);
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

                int linkY = cellY + (cellGap + buttonPanel.secondaryMax);
                if (boardTiles[column][row] > -1) {
                    arrowSprite.paint(g, 0, 0, 0, arrowX, linkY);
                }

                cellY = linkY + (cellGap + arrowHeight);
            }

            columnX += columnGap + buttonPanel.primaryMax;
        }

        if (!busyFlag) {
            if (autoAdvance) {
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
        textRenderer.render(g, textBuffer, 0, viewHeight - (textRenderer.style >> 1) - textRenderer.style, viewWidth, 0, textBuffer.length(), false, 0);
    }

    /**
     * Returns the value stored in activeConditions for the given column and row,
     * or 0 when there is no such entry.
     */
    private static short lookupValue(int column, int row) {
        // Scans only the first activeCount entries. With duplicate column and row pairs, the first
        // entry wins.
        byte count = activeCount;
        for (int i = 0; i < count; i++) {
            if (activeConditions[i][0] == column && activeConditions[i][1] == row) {
                return activeConditions[i][2];
            }
        }
        return 0;
    }
}
