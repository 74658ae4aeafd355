/*
 * Holds the web and market-scheme store link prefixes that a package name is appended to.
 */
package ru.syvitro.playerforvk.helper;

public abstract class ConfigClass {

    public static final String URL_RATE = "http://play.google.com/store/apps/details?id=";
    public static final String ACTION_RATE = "market://details?id=";
}
