/*
 * Holds the chat server URL, which the chat.server.url system property can override, and the
 * socket.io event names the messaging service emits and listens for.
 */
package com.selrerel.careforyou;

public class Constants {
  public static final String CHAT_SERVER_URL  = System.getProperty("chat.server.url", "http://172.16.20.192:3003");

    public static final String CANCEL_CALL  = "cancelCall";
    public static final String LOGIN  = "login";
    public static final String TIMEOUT_CALLING  = "timeoutCalling";
    public static final String CONNECTED  = "_connected";
    public static final String STATUS_ANSWER  = "statusAnswer";
    public static final String HIDE_MODAL_RECEIVE_CALL  = "hideModalReceiveCall";
}
