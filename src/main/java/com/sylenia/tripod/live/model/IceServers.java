/*
 * Holds one ICE server entry: urls plus username and credential.
 */
package com.sylenia.tripod.live.model;

public class IceServers {
  public String username,credential,urls;
}
