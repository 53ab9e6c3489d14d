package com.sylenia.tripod.live.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylenia.gdcmd.utils.NetworkConnection;
import com.sylenia.tripod.live.live.SupportService;
import com.sylenia.tripod.live.live.TripodConnect;

/**
 * Registered by SupportService for connectivity changes: tells the service when the network is lost
 * and when it is back, through the session's TripodConnect.
 */
public class NetworkListener extends BroadcastReceiver {

    private boolean lost;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkConnection.isConnectedToNetwork(context);
        if (connected == lost && TripodConnect.canGetInstance()) {
            lost = !connected;
            TripodConnect.getInstance().sendMessageToService(connected ? SupportService.INTERNET_RECONNECT : SupportService.INTERNET_LOST, null);
        }
    }
}
