/*
 * Stand-in for the Nokia 3D API's M3D, which no registry serves: the phone's 3D renderer is not
 * rebuilt here. It takes the calls KKM makes and draws nothing; blit fills its rectangle with
 * white, so that each frame starts clean.
 */
package com.nokia.mid.m3d;

import javax.microedition.lcdui.Graphics;

public class M3D {
   public static M3D createInstance() {
      return new M3D();
   }

   public void setupBuffers(int flags, int width, int height) {
   }

   public void removeBuffers() {
   }

   public void blit(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(16777215);
      graphics.fillRect(x, y, width, height);
   }

   public void clearColor4ub(byte red, byte green, byte blue, byte alpha) {
   }

   public void clear(int mask) {
   }

   public void enable(int capability) {
   }

   public void disable(int capability) {
   }

   public void enableClientState(int array) {
   }

   public void disableClientState(int array) {
   }

   public void cullFace(int mode) {
   }

   public void viewport(int x, int y, int width, int height) {
   }

   public void matrixMode(int mode) {
   }

   public void frustumxi(int left, int right, int bottom, int top, int near, int far) {
   }

   public void loadIdentity() {
   }

   public void pushMatrix() {
   }

   public void popMatrix() {
   }

   public void translatexi(int x, int y, int z) {
   }

   public void rotatexi(int angle, int x, int y, int z) {
   }

   public void scalexi(int x, int y, int z) {
   }

   public void color4ub(byte red, byte green, byte blue, byte alpha) {
   }

   public void bindTexture(int target, Texture texture) {
   }

   public void vertexPointerub(int size, int stride, byte[] pointer) {
   }

   public void texCoordPointerub(int size, int stride, byte[] pointer) {
   }

   public void drawArrays(int mode, int first, int count) {
   }

   public void drawElementsub(int mode, int count, byte[] indices) {
   }
}
