/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant string.
 */
package ru.syvitro.vkplayer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ru.syvitro.vkplayer.permission.C2D_MESSAGE";
    }
}
