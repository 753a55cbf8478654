/*
 * Stand-in for the Nokia 3D API's Texture, which no registry serves: the phone's 3D renderer is
 * not rebuilt here, so a texture only takes its image.
 */
package com.nokia.mid.m3d;

import javax.microedition.lcdui.Image;

public class Texture {
   public Texture(int target, int format, Image image) {
   }
}
