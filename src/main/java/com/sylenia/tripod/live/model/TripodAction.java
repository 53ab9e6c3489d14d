/*
 * Carries an action as its name string plus app id, key, ticket id and payload; getAction and
 * setAction convert between that name and Action.
 */
package com.sylenia.tripod.live.model;

import com.sylenia.tripod.live.enums.Action;

public class TripodAction {
    private String actionName;
    private String appId,appKey,tikectId,payload;

    public Action getAction() {
        if(actionName!=null){
            // valueOf throws IllegalArgumentException for a name that matches no Action constant,
            // such as a lowercase or misspelled name.
            return Action.valueOf(actionName);
        }
        else{
            return Action.NO_ACTION;
        }
    }

    public String getActionName() {
        return actionName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPayload() {
        return payload;
    }

    public String getTikectId() {
        return tikectId;
    }

    public void setAction(Action action) {
        // toString returns the constant's name because Action does not override it, so getAction
        // reads it back unchanged.
        this.actionName = action.toString();
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTikectId(String tikectId) {
        this.tikectId = tikectId;
    }
}
