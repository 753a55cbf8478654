/*
 * Stand-in for the Nokia 3D API's M3DException, which no registry serves.
 */
package com.nokia.mid.m3d;

public class M3DException extends Exception {
}
