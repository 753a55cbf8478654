/*
 * Turns phone key events into 13 numbered game key slots and passes painting to the game. A press
 * sets the slot in game.keysPressed at once, but a release only flags the slot in releasedKeys.
 * The slot is cleared later, when releaseKeys runs, so a key pressed and released between two
 * calls stays set until then.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
  /*
   * global reference for game instance
   */
  public KKM game;

  /*
   * global key state storage
   */
  public boolean[] releasedKeys;

  /*
   * Constructor stores global KKM game instance reference and defaults the key state indices
   *
   * @param game KKM game instance
   */
  public GameCanvas(KKM game) {
    this.game = game;
    // Slots run from 0 to 12, so game.keysPressed needs at least 13 entries.
    releasedKeys = new boolean[13];
    int i;
    for (i = 0; i < 13; i++)
      releasedKeys[i] = false;
  }

  public final void paint(Graphics g) {
    game.paint(g);
  }

  public final void releaseKeys() {
    int i;
    for (i = 0; i < 13; i++) {
      if (releasedKeys[i])
        game.keysPressed[i] = false;
    }
    repaint();
    // serviceRepaints blocks until the queued paint, and so game.paint, has finished.
    serviceRepaints();
  }

  public final void keyPressed(int keyCode) {
    setKeyState(keyCode, true);
  }

  public final void keyReleased(int keyCode) {
    setKeyState(keyCode, false);
  }

  public final void setKeyState(int keyCode, boolean newState) {
    int keyId = -1;

    // Digit keys map to their own digit, pound to 10, star to 11 and soft key 2 to 12; soft key 1
    // shares slot 5 with NUM5.
    if (keyCode == KEY_SOFTKEY2)
      keyId = 12;
    else if (keyCode == KEY_NUM0)
      keyId = 0; //0
    else if (keyCode == KEY_NUM1)
      keyId = 1; //1
    else if (keyCode == KEY_NUM2)
      keyId = 2; //2
    else if (keyCode == KEY_NUM3)
      keyId = 3; //3
    else if (keyCode == KEY_NUM4)
      keyId = 4; //4
    else if (keyCode == KEY_NUM5 || keyCode == KEY_SOFTKEY1)
      keyId = 5; //fire
    else if (keyCode == KEY_NUM6)
      keyId = 6; //6
    else if (keyCode == KEY_NUM7)
      keyId = 7; //7
    else if (keyCode == KEY_NUM8)
      keyId = 8; //8
    else if (keyCode == KEY_NUM9)
      keyId = 9; //9
    else if (keyCode == KEY_STAR)
      keyId = 11;
    else if (keyCode == KEY_POUND)
      keyId = 10;
    else {
      // Keys not matched above fall back to game actions, which reuse the digit slots. For
      // example, UP goes to 2 like NUM2, and FIRE goes to 5.
      int gameKey = this.getGameAction(keyCode);
      if (gameKey == UP)
        keyId = 2; //up
      else if (gameKey == LEFT)
        keyId = 4; //left
      else if (gameKey == RIGHT)
        keyId = 6; //right
      else if (gameKey == DOWN)
        keyId = 8; //down
      else if (gameKey == FIRE)
        keyId = 5; //fire
    }

    // Keys that match nothing keep -1 and are ignored.
    if (keyId != -1) {
      if (newState) {
        game.keysPressed[keyId] = true;
      }
      // A fresh press resets the flag, so releaseKeys will not clear a key that is still held.
      releasedKeys[keyId] = !newState;
    }
  }
}
