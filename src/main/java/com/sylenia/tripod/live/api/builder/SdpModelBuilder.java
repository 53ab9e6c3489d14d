/*
 * Copies an ICE candidate's m-line index, media id and SDP line into a new SdpModel, with the SDP
 * line stored as candidate.
 */
package com.sylenia.tripod.live.api.builder;

import com.sylenia.tripod.live.model.SdpModel;

import org.webrtc.IceCandidate;

public class SdpModelBuilder {
    public static SdpModel setUpSDP(IceCandidate iceCandidate) {
        SdpModel sdpModel = new SdpModel();
        sdpModel.sdpMLineIndex = iceCandidate.sdpMLineIndex;
        sdpModel.sdpMid = iceCandidate.sdpMid;
        sdpModel.candidate = iceCandidate.sdp;
        return sdpModel;
    }
}
