/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is a device
 * that this host does not have, so the sounds are kept silent.
 */
package com.nokia.mid.sound;

public class Sound {
   public Sound(byte[] data, int type) {
   }

   public void setGain(int gain) {
   }

   public void play(int loops) {
   }
}
