package unnamed;

/**
 * Draws onto a target object, and takes the key slots pressed and released on the screen.
 */
public abstract class Painter
{
    public abstract void paint(Object target);

    public abstract void keyPressed(int slot);

    public abstract void keyReleased(int slot);
}
