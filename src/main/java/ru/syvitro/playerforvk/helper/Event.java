/*
 * Media player states; PlaylistHolder sends MP_PLAY and MP_STOP as keys in the maps it passes to
 * observers.
 */
package ru.syvitro.playerforvk.helper;

public enum Event {
    MP_PREPARED, MP_PREPARING, MP_STOP, MP_PLAY, MP_PAUSE, MP_TICK
}
