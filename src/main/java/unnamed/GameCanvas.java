package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Display2 {

    public GameCanvas() {
        keyStates = new boolean[16];
    }

    /**
     * A clip set through setBounds is applied on the next paint only. Otherwise the platform's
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
        if (scene != null) scene.paint(g);
    }

    public final void setVisible(boolean b) {
        setFullScreenMode(b);
    }

    public final void setListener(Painter view) {
        scene = view;
    }

    public final boolean[] getMask() {
        return keyStates;
    }

    /**
     * Game actions are checked before the digit keys, so a raw digit overrides the mapped action
     * index. Slots 0 to 9 are digits, 10 is '*', 11 is '#', 5 is fire, the arrows share 2, 4, 6
     * and 8 with the keypad, and 12 to 15 are GAME_A to GAME_D. An unmapped key passes -1.
     */
    public final void keyPressed(int keyCode) {
        if (scene == null)
            return;
        int i = -1;
        switch (getGameAction(keyCode)) {
            case UP:
                i = 2;
                keyStates[2] = true;
                break;

            case LEFT:
                i = 4;
                keyStates[4] = true;
                break;

            case RIGHT:
                i = 6;
                keyStates[6] = true;
                break;

            case DOWN:
                i = 8;
                keyStates[8] = true;
                break;

            case FIRE:
                i = 5;
                keyStates[5] = true;
                break;

            case GAME_A:
                i = 12;
                keyStates[12] = true;
                break;

            case GAME_B:
                i = 13;
                keyStates[13] = true;
                break;

            case GAME_C:
                i = 14;
                keyStates[14] = true;
                break;

            case GAME_D:
                i = 15;
                keyStates[15] = true;
                break;

            default:
                // no-op
        }
        switch (keyCode) {
            case '1':
                i = 1;
                keyStates[1] = true;
                break;

            case '2':
                i = 2;
                keyStates[2] = true;
                break;

            case '3':
                i = 3;
                keyStates[3] = true;
                break;

            case '4':
                i = 4;
                keyStates[4] = true;
                break;

            case '5':
                i = 5;
                keyStates[5] = true;
                break;

            case '6':
                i = 6;
                keyStates[6] = true;
                break;

            case '7':
                i = 7;
                keyStates[7] = true;
                break;

            case '8':
                i = 8;
                keyStates[8] = true;
                break;

            case '9':
                i = 9;
                keyStates[9] = true;
                break;

            case '0':
                i = 0;
                keyStates[0] = true;
                break;

            case '#':
                i = 11;
                keyStates[11] = true;
                break;

            case '*':
                i = 10;
                keyStates[10] = true;
                break;

            default:
                // no-op
        }

        scene.setMode(i);
    }

    /**
     * This mirrors keyPressed with the same slot mapping, clearing the flag and reporting the slot
     * through setLayer.
     */
    public final void keyReleased(int keyCode) {
        if (scene == null)
            return;
        int i = -1;
        switch (getGameAction(keyCode)) {
            case UP:
                i = 2;
                keyStates[2] = false;
                break;

            case LEFT:
                i = 4;
                keyStates[4] = false;
                break;

            case RIGHT:
                i = 6;
                keyStates[6] = false;
                break;

            case DOWN:
                i = 8;
                keyStates[8] = false;
                break;

            case FIRE:
                i = 5;
                keyStates[5] = false;
                break;

            case GAME_A:
                i = 12;
                keyStates[12] = false;
                break;

            case GAME_B:
                i = 13;
                keyStates[13] = false;
                break;

            case GAME_C:
                i = 14;
                keyStates[14] = false;
                break;

            case GAME_D:
                i = 15;
                keyStates[15] = false;
                break;

            default:
                // no-op
        }
        switch (keyCode) {
            case '1':
                i = 1;
                keyStates[1] = false;
                break;

            case '2':
                i = 2;
                keyStates[2] = false;
                break;

            case '3':
                i = 3;
                keyStates[3] = false;
                break;

            case '4':
                i = 4;
                keyStates[4] = false;
                break;

            case '5':
                i = 5;
                keyStates[5] = false;
                break;

            case '6':
                i = 6;
                keyStates[6] = false;
                break;

            case '7':
                i = 7;
                keyStates[7] = false;
                break;

            case '8':
                i = 8;
                keyStates[8] = false;
                break;

            case '9':
                i = 9;
                keyStates[9] = false;
                break;

            case '0':
                i = 0;
                keyStates[0] = false;
                break;

            case '#':
                i = 11;
                keyStates[11] = false;
                break;

            case '*':
                i = 10;
                keyStates[10] = false;
                break;

            default:
                // no-op
        }

        scene.setLayer(i);
    }

    public final void setBounds(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipPending = true;
    }

    public final int getWidth2() {
        return clipX;
    }

    public final int getHeight2() {
        return clipY;
    }

    /**
     * A width of zero means no bounds were set, so the canvas width is used instead.
     */
    public final int getX() {
        return clipWidth == 0 ? getWidth() : clipWidth;
    }

    public final int getY() {
        return clipHeight == 0 ? getHeight() : clipHeight;
    }

    /**
     * Forces a synchronous repaint that has finished before this method returns.
     */
    public final void reset() {
        repaint();
        serviceRepaints();
    }

    private Painter scene = null;
    private boolean keyStates[];
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    private boolean clipPending = false;
}
