/*
 * Builds an outgoing WebSocketMessage for the given type and payload, tagged with platform
 * ANDROID, isCsa false, TripodConnect's current room name and the stored userId.
 */
package com.sylenia.tripod.live.api.builder;

import android.content.Context;

import com.sylenia.tripod.live.live.TripodConnect;
import com.sylenia.tripod.live.model.WebSocketMessage;
import com.sylenia.tripod.live.utils.PrefManager;

public class WebSocketMessageBuilder {
    public static WebSocketMessage buidMessage(Context context ,String type, String payLoad) {
        // Falls back to "Android" when no userId has been saved.
        String userId = PrefManager.getString(context, "userId","Android");
        WebSocketMessage message = new WebSocketMessage();
        message.type = type;
        message.roomName = TripodConnect.getRoomName();
        message.payLoad = payLoad;
        message.platform = "ANDROID";
        message.userId = userId;
        message.isCsa = false;
        return message;
    }
}
