/*
 * An enum with a single player type, STREAM.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

public enum PlayerType {
    STREAM
}
