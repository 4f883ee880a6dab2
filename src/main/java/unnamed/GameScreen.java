package unnamed;

/**
 * Abstraction over a repaintable screen with a clip area and the states of its keys.
 */
public interface GameScreen {

  void setFullScreen(boolean fullScreen);

  void setPainter(Painter painter);

  /**
   * GameCanvas hands out its live array, so a kept reference sees later presses and releases.
   */
  boolean[] getKeyStates();

  void repaint();

  void setClip(int x, int y, int width, int height);

  int getClipX();

  int getClipY();

  int getClipWidth();

  int getClipHeight();

  void repaintNow();

}
