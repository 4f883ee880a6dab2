/*
 * Connects a MIDP canvas to a pluggable Painter: paint calls are forwarded to it, and key events
 * become slot numbers 0 to 15 that are stored in a boolean array and also reported to the painter.
 * Digit keys map to their own value, '*' to 10 and '#' to 11. The game actions follow the keypad
 * layout, so UP, LEFT, FIRE, RIGHT and DOWN share slots 2, 4, 5, 6 and 8 with those digits, and
 * GAME_A to GAME_D take 12 to 15. The clip fields either hold a rectangle queued for the next
 * paint or record the platform's clip from the last paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameScreen {

    public GameCanvas() {
        // One flag per slot, indexes 0 to 15, which covers every slot the two key switches can
        // write.
        keyStates = new boolean[16];
    }

    /**
     * A clip set through setClip is applied on the next paint only. Otherwise the platform's
     * clip is recorded, so the getters report the area currently being painted.
     */
    public final void paint(Graphics g) {
        if (clipPending) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            clipPending = false;
        } else {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
        }
        if (painter != null) painter.paint(g);
    }

    public final void setFullScreen(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    public final void setPainter(Painter newPainter) {
        painter = newPainter;
    }

    /**
     * Returns the stored array itself, so callers see each later press and release, and any write
     * they make changes the stored state.
     */
    public final boolean[] getKeyStates() {
        return keyStates;
    }

    public final void keyPressed(int keyCode) {
        // With no painter the event is dropped before any flag is set, so presses made then are
        // never recorded in keyStates.
        if (painter == null)
            return;
        // Stays -1 for a key that matches neither switch, and the painter still receives that -1.
        int slot = -1;
        switch (getGameAction(keyCode)) {
            case UP:
                slot = 2;
                keyStates[2] = true;
                break;

            case LEFT:
                slot = 4;
                keyStates[4] = true;
                break;

            case RIGHT:
                slot = 6;
                keyStates[6] = true;
                break;

            case DOWN:
                slot = 8;
                keyStates[8] = true;
                break;

            case FIRE:
                slot = 5;
                keyStates[5] = true;
                break;

            case GAME_A:
                slot = 12;
                keyStates[12] = true;
                break;

            case GAME_B:
                slot = 13;
                keyStates[13] = true;
                break;

            case GAME_C:
                slot = 14;
                keyStates[14] = true;
                break;

            case GAME_D:
                slot = 15;
                keyStates[15] = true;
                break;

            default:
                // no-op
        }
        // The raw key code is checked after the game action, so a digit's own slot wins. For
        // example, if the device maps digit '8' to FIRE, flag 5 is set by the first switch, flag 8
        // by this one, and the painter is told 8.
        switch (keyCode) {
            case '1':
                slot = 1;
                keyStates[1] = true;
                break;

            case '2':
                slot = 2;
                keyStates[2] = true;
                break;

            case '3':
                slot = 3;
                keyStates[3] = true;
                break;

            case '4':
                slot = 4;
                keyStates[4] = true;
                break;

            case '5':
                slot = 5;
                keyStates[5] = true;
                break;

            case '6':
                slot = 6;
                keyStates[6] = true;
                break;

            case '7':
                slot = 7;
                keyStates[7] = true;
                break;

            case '8':
                slot = 8;
                keyStates[8] = true;
                break;

            case '9':
                slot = 9;
                keyStates[9] = true;
                break;

            case '0':
                slot = 0;
                keyStates[0] = true;
                break;

            case '#':
                slot = 11;
                keyStates[11] = true;
                break;

            case '*':
                slot = 10;
                keyStates[10] = true;
                break;

            default:
                // no-op
        }

        // Called once per event after both switches, whether or not a slot was found.
        painter.keyPressed(slot);
    }

    /**
     * This mirrors keyPressed with the same slot mapping, clearing the flag and reporting the slot
     * through keyReleased.
     */
    public final void keyReleased(int keyCode) {
        // Same guard as keyPressed: with no painter every flag keeps whatever value it had.
        if (painter == null)
            return;
        int slot = -1;
        switch (getGameAction(keyCode)) {
            case UP:
                slot = 2;
                keyStates[2] = false;
                break;

            case LEFT:
                slot = 4;
                keyStates[4] = false;
                break;

            case RIGHT:
                slot = 6;
                keyStates[6] = false;
                break;

            case DOWN:
                slot = 8;
                keyStates[8] = false;
                break;

            case FIRE:
                slot = 5;
                keyStates[5] = false;
                break;

            case GAME_A:
                slot = 12;
                keyStates[12] = false;
                break;

            case GAME_B:
                slot = 13;
                keyStates[13] = false;
                break;

            case GAME_C:
                slot = 14;
                keyStates[14] = false;
                break;

            case GAME_D:
                slot = 15;
                keyStates[15] = false;
                break;

            default:
                // no-op
        }
        switch (keyCode) {
            case '1':
                slot = 1;
                keyStates[1] = false;
                break;

            case '2':
                slot = 2;
                keyStates[2] = false;
                break;

            case '3':
                slot = 3;
                keyStates[3] = false;
                break;

            case '4':
                slot = 4;
                keyStates[4] = false;
                break;

            case '5':
                slot = 5;
                keyStates[5] = false;
                break;

            case '6':
                slot = 6;
                keyStates[6] = false;
                break;

            case '7':
                slot = 7;
                keyStates[7] = false;
                break;

            case '8':
                slot = 8;
                keyStates[8] = false;
                break;

            case '9':
                slot = 9;
                keyStates[9] = false;
                break;

            case '0':
                slot = 0;
                keyStates[0] = false;
                break;

            case '#':
                slot = 11;
                keyStates[11] = false;
                break;

            case '*':
                slot = 10;
                keyStates[10] = false;
                break;

            default:
                // no-op
        }

        painter.keyReleased(slot);
    }

    /**
     * Only stores the rectangle. It takes effect when the next paint runs, which applies it once
     * and clears clipPending.
     */
    public final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipPending = true;
    }

    /**
     * Between a setClip and the next paint this returns the queued value; after a paint it returns
     * the platform's clip from that paint.
     */
    public final int getClipX() {
        return clipX;
    }

    public final int getClipY() {
        return clipY;
    }

    /**
     * A width of zero means no clip was set, so the canvas width is used instead.
     */
    public final int getClipWidth() {
        return clipWidth == 0 ? getWidth() : clipWidth;
    }

    /**
     * Same zero rule as getClipWidth, falling back to the canvas height.
     */
    public final int getClipHeight() {
        return clipHeight == 0 ? getHeight() : clipHeight;
    }

    /**
     * serviceRepaints blocks until pending repaints have been painted, so paint, and with it any
     * queued setClip, has run by the time this returns.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private Painter painter = null;
    private boolean keyStates[];
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    /**
     * True from setClip until the next paint consumes the stored rectangle; while it is true,
     * paint does not overwrite the fields with the platform's clip.
     */
    private boolean clipPending = false;
}
