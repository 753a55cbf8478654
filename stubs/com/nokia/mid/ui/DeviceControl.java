/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight
 * is a device that this host does not have, so setting it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
   public static void setLights(int light, int level) {
   }
}
