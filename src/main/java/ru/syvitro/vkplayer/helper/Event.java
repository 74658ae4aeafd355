/*
 * Player event kinds; PlaylistHolder sends MP_PLAY and MP_STOP to observers.
 */
package ru.syvitro.vkplayer.helper;

public enum Event {
    MP_PREPARED,
    MP_PREPARING,
    MP_STOP,
    MP_PLAY,
    MP_PAUSE,
    MP_TICK
}
