package unnamed;

/**
 * Abstraction over a positioned, repaintable surface with a boolean mask.
 */
public interface GameScreen {

  void setFullScreen(boolean fullScreen);

  void setPainter(Painter painter);

  boolean[] getKeyStates();

  void repaint();

  void setBounds(int x, int y, int width, int height);

  int getClipX();

  int getClipY();

  int getClipWidth();

  int getClipHeight();

  void repaintNow();

}
