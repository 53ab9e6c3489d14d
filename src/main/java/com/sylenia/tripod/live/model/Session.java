/*
 * Holds a session's room, users, status, timestamp, live flag and ICE server list.
 */
package com.sylenia.tripod.live.model;

import java.util.List;

public class Session {

    public long timeStamp;

    public String [] users;
    public String id;
    public String status;
    public String roomName;
    public List<IceServers> iceServers;
    public boolean live;
}
