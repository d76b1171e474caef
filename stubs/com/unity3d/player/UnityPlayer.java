package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer (Unity is the host program and is not served): UnitySendMessage
 * prints each message on one line, so a run shows what the game would receive.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + " " + message);
    }
}
