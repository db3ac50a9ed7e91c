package com.meldetec.acc;

/**
 * How the player reaches its tracks. The screens keep the value read from PodcastPreferences;
 * nothing reads it back, so only the mode the app has is listed.
 */
public enum PlayerType {
    STREAM
}
