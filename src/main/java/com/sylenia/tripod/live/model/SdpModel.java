/*
 * Holds an ICE candidate with its media id and line index.
 */
package com.sylenia.tripod.live.model;

public class SdpModel {
    public String candidate;
    public String sdpMid;
    public int sdpMLineIndex;
}
