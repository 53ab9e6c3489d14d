/*
 * Holds one message's type, platform, timestamp, user, payload, room and a csa flag.
 */
package com.sylenia.tripod.live.model;

import java.util.Date;

public class WebSocketMessage {


    public String type,platform;
    public Date timestamp;
    public String userId;
    public String payLoad;
    public String roomName;
    public boolean isCsa;
}
