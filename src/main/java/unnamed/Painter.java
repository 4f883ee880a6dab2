package unnamed;

/**
 * Draws onto a target object, with separate settings for mode and layer.
 */
public abstract class Painter
{
    public abstract void paint(Object target);

    public abstract void keyPressed(int slot);

    public abstract void keyReleased(int slot);
}
