/*
 * Holds a captured picture as a string with its width and height.
 */
package com.sylenia.tripod.live.model;

public class CameraResultModel {

    public int width,height;

    public String picture;
}
