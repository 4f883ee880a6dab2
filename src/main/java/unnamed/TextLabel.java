/*
 * Draws text from a bitmap font: indexOf turns each character into a glyph whose source x,y in
 * fontImage is held in glyphCoords, and every cell is charWidth by charHeight. The controller
 * chain puts a byte 8 SpriteImageLoader in front of a byte 9 one. render either lays text out on
 * one line or wraps words into lines centred within a width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel
extends TextLayer {
    public Image fontImage = null;
    public short[][] glyphCoords = null;
    public StringBuffer wordBuffer = null;
    public StringBuffer lineBuffer = null;

    public final ChainNode createController() {
        SpriteImageLoader spriteImageLoader = new SpriteImageLoader((byte)9, null, this);
        this.controller = new SpriteImageLoader((byte)8, spriteImageLoader, this);
        return this.controller;
    }

    public final void onReset() {
        super.onReset();
        this.glyphCoords = null;
        this.fontImage = null;
    }

    // With a non-zero width the text is word-wrapped and each line is centred; otherwise it is drawn on one line.
    public final void render(Object target, StringBuffer text, int x, int y, int width, int start, int length, boolean underline, int color) {
        if (width != 0) {
            boolean inWord;
            Graphics graphics = (Graphics)target;
            int cursorX = x;
            int cursorY = y;
            this.wordBuffer.delete(0, this.wordBuffer.length());
            this.lineBuffer.delete(0, this.lineBuffer.length());
            for (int i = start; i < start + length; ++i) {
                // The inner loop gathers one word and stops after reading a space. The --i further
                // down undoes the for loop's ++i, so the next word starts just past that space.
                do {
                    char c;
                    if ((inWord = (c = text.charAt(i++)) != ' ')) {
                        this.wordBuffer.append(c);
                    }
                } while (inWord && i < start + length);
                int wordLength = this.wordBuffer.length();
                if (wordLength > 0) {
                    // A line breaks only if the word would pass the right edge and the line
                    // already holds text, so a word wider than width stays on a line of its own.
                    if (cursorX + wordLength * this.charWidth > x + width && this.lineBuffer.length() > 0) {
                        int charIndex;
                        // The last character is left out because it is the space added after the
                        // previous word. With x=0, width=100, charWidth=6 and the line "GO ", the
                        // length is 2 and lineX = 50 - 6 = 44.
                        int lineLength = this.lineBuffer.length() - 1;
                        int lineX = x + width / 2 - lineLength * this.charWidth / 2;
                        for (charIndex = 0; charIndex < lineLength; ++charIndex) {
                            char c = this.lineBuffer.charAt(charIndex);
                            byte glyph = indexOf(c);
                            // Spaces and characters with no glyph move the pen along without
                            // drawing, but each of them is still underlined.
                            if (c != ' ' && glyph != -1) {
                                graphics.drawRegion(this.fontImage, this.glyphCoords[glyph][0], this.glyphCoords[glyph][1], this.charWidth, this.charHeight, 0, lineX, cursorY, 0);
                            }
                            if (underline) {
                                graphics.drawLine(lineX, cursorY + this.charHeight, lineX + this.charWidth, cursorY + this.charHeight);
                            }
                            lineX += this.charWidth;
                        }
                        cursorY += this.charHeight;
                        cursorX = x;
                        this.lineBuffer.delete(0, this.lineBuffer.length());
                    }
                    this.lineBuffer.append((Object)this.wordBuffer);
                    cursorX += wordLength * this.charWidth;
                }
                if (!inWord) {
                    cursorX += this.charWidth;
                    this.lineBuffer.append(' ');
                    --i;
                }
                this.wordBuffer.delete(0, this.wordBuffer.length());
            }
            // This last line keeps its full length, including any trailing space, when it is
            // centred.
            int lineLength = this.lineBuffer.length();
            int lineX = x + width / 2 - lineLength * this.charWidth / 2;
            for (int i = 0; i < lineLength; ++i) {
                char c = this.lineBuffer.charAt(i);
                byte glyph = indexOf(c);
                if (c != ' ' && glyph != -1) {
                    graphics.drawRegion(this.fontImage, this.glyphCoords[glyph][0], this.glyphCoords[glyph][1], this.charWidth, this.charHeight, 0, lineX, cursorY, 0);
                }
                if (underline) {
                    graphics.drawLine(lineX, cursorY + this.charHeight, lineX + this.charWidth, cursorY + this.charHeight);
                }
                lineX += this.charWidth;
            }
            return;
        }
        // Only the single-line path sets the colour; the wrapped path draws with whatever colour
        // the graphics already has.
        Graphics graphics = (Graphics)target;
        graphics.setColor(color);
        for (int i = start; i < start + length; ++i) {
            char c = text.charAt(i);
            byte glyph = indexOf(c);
            if (c != ' ' && glyph != -1) {
                graphics.drawRegion(this.fontImage, this.glyphCoords[glyph][0], this.glyphCoords[glyph][1], this.charWidth, this.charHeight, 0, x, y, 0);
            }
            if (underline) {
                graphics.drawLine(x, y + this.charHeight, x + this.charWidth, y + this.charHeight);
            }
            x += this.charWidth;
        }
    }
}
