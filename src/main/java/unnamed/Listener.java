package unnamed;

/**
 * Receives raw key codes for key presses and releases.
 */
public interface Listener
{
    public abstract void onKeyDown(int stepCount);

    public abstract void onKeyUp(int stepsDone);
}
