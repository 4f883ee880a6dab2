package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the card detail and item overview screens. Every helper here writes into the shared static
 * textBuffer and lineBuffer, so callers must not expect either to keep its contents across a draw
 * call.
 */
public final class GameState extends BaseCanvas implements Runnable, GameCallback {

    public static final byte KEY_CODE_MINUS_25 = -25;
    public static final byte KEY_CODE_MINUS_26 = -26;
    public static final byte KEY_CODE_MINUS_4 = -4;

    public static final String CONFIG_STORE_NAME = "c";

    public static short[][] boardTiles = (short[][]) null;
    public static short[][] itemTable = (short[][]) null;
    public static boolean[] flags2 = null;
    public static byte[] buffer = null;
    public static byte activeSlot = -1;
    public ResourceStore strings = null;

    // =====================================================================
    // Rendering fields
    // =====================================================================

    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static Cursor textRenderer = null;
    public static Font font = null;
    public static Font bodyFont = null;
    public TileMap2 buttonPanel = null;
    public TileMap2 bannerPanel = null;

    public short[] cursor = null;

    // =====================================================================
    // String scratch buffers shared for building transient labels
    // =====================================================================

    public static StringBuffer textBuffer = null;
    public static StringBuffer lineBuffer = null;
    public int activeSlot2 = 0;
    public static boolean overviewPainted = false;
    public static boolean battleActive = false;

    /**
     * Fills the whole view with the card at boardTiles[cursor[0]][cursor[1]]; cursor must hold a
     * valid row and column. battleActive is set only after everything has been drawn.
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
        // secondaryMax) >> 1.
        int y = fontHeight + ((fontHeight + bodyFont.getHeight() + (bodyFont.getHeight() >> 1) + halfHeight - scrollY) / 2 - buttonPanel.secondaryMax >> 1);
        // The shift also binds loosest here, so scrollX, fifthWidth and primaryMax are summed
        // first and then halved together.
        int iconX = scrollX + fifthWidth - buttonPanel.primaryMax >> 1;
        buttonPanel.paint(g, 0, 0, getRuleValue(card, (short) 2), iconX, y);
        short[] codes;
        if ((codes = readShortArrayAt(card)) != null) {
            strings.readString((short) 144, false, textBuffer);
            int freeWidth = viewWidth - (iconX + buttonPanel.primaryMax);
            int textX = iconX + buttonPanel.primaryMax + (freeWidth >> 1);
            int textY = y + (buttonPanel.secondaryMax >> 1);
            g.setColor(-2518528);
            // Anchor 65 is Graphics.BASELINE | Graphics.HCENTER, so textX is the centre of the
            // text.
            g.drawString(textBuffer.toString(), textX, textY, 65);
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
            g.drawString(textBuffer.toString(), textX, y, 65);
        }
        int lineY = y + (bodyFont.getHeight() >> 1);
        short descriptionId;
        if ((descriptionId = getRuleValue(card, (short) 1)) > 0) {
            if (codes == null) {
                // Without a key-code line the description is pushed down past the lower half of
                // the icon instead.
                lineY += (buttonPanel.secondaryMax >> 1) + (bodyFont.getHeight() * 3 >> 2);
            }
            strings.readString(descriptionId, false, textBuffer);
            // Descriptions of one character or fewer are skipped and lineY stays put.
            if (textBuffer.length() > 1) {
                String description = textBuffer.toString();
                textBuffer.setLength(0);
                textBuffer.append(description);
                textRenderer.render(g, textBuffer, textRenderer.mode, lineY, viewWidth - textRenderer.mode, 0, textBuffer.length(), false, 0);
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
        if ((recordCount = getRecordFlag(card)) > 0) {
            for (short index = 0; index < recordCount; index++) {
                short labelId = getRecordSubValue(card, index, (short) 2);
                short value = getRecordSubValue(card, index, (short) 4);
                // Records with a non-positive label or value get no line and take no vertical
                // space.
                if (labelId > 0 && value > 0) {
                    drawLabeledValue(g, labelId, (short) 0, value, -1, scrollX + iconX, lineY, false, '\0');
                    lineY += lineHeight * 3 / 2;
                }
            }
        }
        drawStatusList(g, card, lineY, viewWidth, true);
        battleActive = true;
    }

    /**
     * Draws the card's item icons in one centred row. A run of equal items becomes a single icon
     * followed by an "X<count>" label.
     */
    private void drawStatusList(Graphics g, short card, int top, int width, boolean withTitle) {
        int halfWidth = width >> 1;
        byte charHeight = textRenderer.style;
        int areaHeight = scrollY + viewHeight - top;
        short[] items;
        if ((items = readShortArray(card)) != null) {
            if (withTitle) {
                int titleY = top + font.getHeight() + ((areaHeight >> 1) - (buttonPanel.secondaryMax + charHeight + (charHeight >> 1) >> 1));
                strings.readString((short) 32, false, textBuffer);
                int titleX = scrollX + halfWidth;
                g.setFont(font);
                g.setColor(-2518528);
                g.drawString(textBuffer.toString(), titleX, titleY, 65);
                top = titleY + bodyFont.getHeight() / 2;
            }
            int length;
            int distinctCount = length = items.length;
            int groupCount = 0;
            // count the icons to draw and the runs of repeated items that get an "X<count>" label
            for (short index = 0; index < length; index++) {
                short repeats = 0;
                // Every later match advances index. The count is therefore right only when equal
                // items sit next to each other, as in [A, A, B].
                for (int next = index + 1; next < length; next++) {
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
            // Each icon takes primaryMax plus a quarter gap, minus the trailing gap, and each
            // label reserves three character widths. With primaryMax 16, mode 6, 3 icons and 1
            // label: (20*3 - 4 + 18) >> 1 = 37 left of centre.
            int x = scrollX + halfWidth - ((buttonPanel.primaryMax + (buttonPanel.primaryMax >> 2)) * distinctCount - (buttonPanel.primaryMax >> 2) + groupCount * ((textRenderer.mode << 1) + textRenderer.mode) >> 1);
            for (short index = 0; index < length; index++) {
                short count = 1;
                for (int next = index + 1; next < length; next++) {
                    if (items[next] == items[index]) {
                        count++;
                        index++;
                    }
                }
                // index now points at the last item of the run, which has the same value as its
                // first.
                short iconId = getRuleValue(items[index], (short) 2);
                buttonPanel.paint(g, 0, 0, iconId, x, top);
                x += buttonPanel.primaryMax + (buttonPanel.primaryMax >> 2);
                if (count > 1) {
                    textBuffer.setLength(0);
                    textBuffer.append('X');
                    textBuffer.append(count);
                    int labelLength = textBuffer.length();
                    int labelWidth = textRenderer.mode * labelLength;
                    // The label's bottom lines up with the icon's bottom edge.
                    textRenderer.render(g, textBuffer, x, top + buttonPanel.secondaryMax - textRenderer.style, labelWidth, 0, labelLength, false, 0);
                    x += labelWidth;
                }
            }
        }
    }

    /**
     * Draws the item overview. The row comes from buffer[activeSlot], or from activeSlot2 when
     * fromActiveSlot is set; price and range are always read from row activeSlot2. Sets
     * overviewPainted when done.
     */
    private void drawOverview(Graphics g, boolean fromActiveSlot) {
        int halfHeight = viewHeight >> 1;
        int halfWidth = viewWidth >> 1;
        int fifthWidth = viewWidth / 5;
        int quarterWidth = viewWidth >> 2;
        short[][] table;
        int row;
        if (!fromActiveSlot) {
            table = itemTable;
            row = buffer[activeSlot];
        } else {
            table = itemTable;
            row = activeSlot2;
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
        // halfHeight 100 and secondaryMax 16: 20 + (40 - 8) = 52.
        int iconY = y + ((scrollY + halfHeight - y) / 2 - bannerPanel.secondaryMax / 2);
        int statsTop = iconY;
        int iconX = scrollX + fifthWidth - bannerPanel.primaryMax / 2;
        bannerPanel.paint(g, 0, 0, getRuleValue(item, (short) 2), iconX, iconY);
        short price = itemTable[activeSlot2][3];
        font.getHeight();
        int freeWidth = viewWidth - (iconX + buttonPanel.primaryMax);
        int valueX = iconX + bannerPanel.primaryMax + freeWidth / 2;
        int valueY = iconY + bannerPanel.secondaryMax / 2;
        int labelId = 9;
        short minValue = price;
        short maxValue = -1;
        // without a price, show the value range instead
        if (price < 1) {
            labelId = 44;
            minValue = itemTable[activeSlot2][1];
            maxValue = itemTable[activeSlot2][2];
        }
        drawLabeledValue(g, (short) labelId, (short) 0, minValue, maxValue, valueX, valueY, true, '\0');
        short typeOneValue = 0;
        short typeSevenValue = 0;
        short typeThirteenValue = 0;
        // Only record types 1, 7 and 13 are shown. The last record of each type wins, and an
        // absent type shows as +0.
        short recordCount = getRecordFlag(item);
        for (short index = 0; index < recordCount; index++) {
            short type = getRecordSubValue(item, index, (short) 1);
            short value = getRecordSubValue(item, index, (short) 4);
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
        int statsY = statsTop + bannerPanel.secondaryMax;
        int lineHeight = bodyFont.getHeight();
        int rowY = statsY + lineHeight;
        drawLabeledValue(g, (short) 14, (short) 0, typeOneValue, -1, scrollX + quarterWidth, rowY, true, '+');
        drawLabeledValue(g, (short) 50, (short) 0, typeSevenValue, -1, quarterWidth * 3, rowY, true, '+');
        rowY += lineHeight * 3 / 2;
        drawLabeledValue(g, (short) 168, (short) 0, typeThirteenValue, -1, quarterWidth, rowY, true, '+');
        if (price > 0) {
            // With a price, the minimum value goes in the second column, because the top line is
            // already showing the price.
            drawLabeledValue(g, (short) 44, (short) 0, itemTable[activeSlot2][1], -1, 3 * quarterWidth, rowY, true, '\0');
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
            bodyFont.getHeight();
        }
        overviewPainted = true;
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
        g.drawString(labelText, x, y, 20);
        int valueX = x + labelWidth;
        g.setColor(-16733492);
        g.drawString(valueText, valueX, y, 20);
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
                        anchor = 65;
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
                    lineY += height * 3 / 2;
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
            lastAnchor = 65;
        }
        // The words still collected since the last flush are drawn as the final line.
        g.drawString(lineBuffer.toString(), lastX, lineY + height, lastAnchor);
        return lineY;
    }

}
