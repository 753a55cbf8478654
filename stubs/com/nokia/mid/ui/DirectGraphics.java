/*
 * Replacement for the Nokia UI API's DirectGraphics, which no registry serves: draws the 1-bit
 * pixel data that KKM passes on a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * Pixel (x, y) of the call is bit offset + y * scanlength + x, most significant bit first, for
    * both 1-bit formats (1 and -1). A set bit is drawn black and a clear bit white; where a mask is
    * given, a clear mask bit leaves the screen untouched. Manipulation 8192 mirrors left to right.
    */
   public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
      if (width <= 0 || height <= 0) {
         return;
      }

      int[] argb = new int[width * height];

      for(int row = 0; row < height; ++row) {
         for(int column = 0; column < width; ++column) {
            int bit = offset + row * scanlength + column;
            if (transparencyMask == null || isSet(transparencyMask, bit)) {
               // Other manipulation bits, such as the vertical flip 16384 and the rotations, are
               // ignored here; Nokia's class applies them.
               int target = (manipulation & 8192) != 0 ? width - 1 - column : column;
               argb[row * width + target] = isSet(pixels, bit) ? 0xFF000000 : 0xFFFFFFFF;
            }
         }
      }

      this.graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
   }

   private static boolean isSet(byte[] data, int bit) {
      return (data[bit >> 3] & 128 >> (bit & 7)) != 0;
   }
}
