/*
 * Only a static field, so it needs no instance and keeps the last path written until the next
 * write.
 */
package com.galtenor.kxqp;

/**
 * State the native game hands to the Java side. pendingPath is the APK that GameJNI.setPendingPath
 * names; KXQP's handler opens the installer on it (message 3).
 */
public class GameState {
    public static String pendingPath = null;
}
