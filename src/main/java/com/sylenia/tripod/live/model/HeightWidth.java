/*
 * Holds a pair of integer dimensions, width and height.
 */
package com.sylenia.tripod.live.model;

public class HeightWidth {
    public int width,height;
}
