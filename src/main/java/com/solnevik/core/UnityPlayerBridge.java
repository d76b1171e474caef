/*
 * Sends every message to Unity through one static method, so replies from anywhere in the SDK take
 * the same path into UnityPlayer.UnitySendMessage.
 */
package com.solnevik.core;

import com.unity3d.player.UnityPlayer;

/**
 * Hands replies to the Unity game: UnitySendMessage(object, method, message).
 */
public class UnityPlayerBridge {

    public static void sendMsg(String object, String method, String message) {
        UnityPlayer.UnitySendMessage(object, method, message);
    }
}
