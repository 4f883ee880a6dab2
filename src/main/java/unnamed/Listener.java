package unnamed;

/**
 * Receives load progress: onKeyDown gets the number of steps, onKeyUp the steps done so far.
 */
public interface Listener
{
    public abstract void onKeyDown(int stepCount);

    public abstract void onKeyUp(int stepsDone);
}
