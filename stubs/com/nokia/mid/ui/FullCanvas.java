/*
 * Replacement for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas that
 * takes the whole screen, so that the soft keys reach keyPressed as raw key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   public static final int KEY_SOFTKEY1 = -6;
   public static final int KEY_SOFTKEY2 = -7;

   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
