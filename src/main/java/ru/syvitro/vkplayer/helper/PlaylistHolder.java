/*
 * Keeps one shared playlist and playback state as a singleton Observable. The caller's list is
 * kept in its original order, and every change rebuilds a working copy from it, shuffled when
 * shuffle mode is on. setItemPlaying and setStopped update the current and last items, then notify
 * observers with a map from an Event to the item concerned. Most methods are synchronized on the
 * instance.
 */
package ru.syvitro.vkplayer.helper;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import ru.syvitro.playerforvk.model.MusicItem;

public class PlaylistHolder extends Observable {
    private static final String TAG = PlaylistHolder.class.getSimpleName();
    /**
     * Null until the first newInstance call, so getInstance returns null before then.
     */
    private static PlaylistHolder playlistHolder = null;
    /**
     * Replaced on each setItemPlaying and passed to observers; setStopped sends its own local map
     * instead.
     */
    HashMap<Event, MusicItem> eventsMap;
    private boolean isOpen;
    private MusicItem itemPlaying;
    private MusicItem lastPlaying;
    private int section;
    private int sectionDialog;
    private boolean shuffled;
    /**
     * -1 means nothing is playing; otherwise it holds the playing item's get_id value.
     */
    private int currentPlaying = -1;
    private List<MusicItem> playlist = null;
    /**
     * The caller's list is kept without copying, so adding and removing items also changes that
     * list.
     */
    private List<MusicItem> initializedPlaylist = null;

    private PlaylistHolder(List<MusicItem> initPlaylist) {
        initializedPlaylist = initPlaylist;
        makePlaylist();
    }

    public static PlaylistHolder getInstance() {
        return playlistHolder;
    }

    // Rebuilds the working playlist from the original order, shuffling it if needed
    private void makePlaylist() {
        if (initializedPlaylist != null) {
            // A fresh copy each time, so a list taken earlier from getPlaylist keeps the old order
            // and contents.
            playlist = new ArrayList<>(initializedPlaylist);
            if (shuffled) {
                Collections.shuffle(playlist);
            }
        }
    }

    public static synchronized PlaylistHolder newInstance(List<MusicItem> initPlaylist) {
        if (playlistHolder == null) {
            playlistHolder = new PlaylistHolder(initPlaylist);
        } else {
            playlistHolder.setPlaylist(initPlaylist);
        }
        return playlistHolder;
    }

    public synchronized void addInPlaylist(List<MusicItem> addition) {
        initializedPlaylist.addAll(addition);
        makePlaylist();
    }

    public synchronized void removeFromPlaylist(int position) {
        // The position indexes the original order, not the shuffled list that getPlaylist returns.
        initializedPlaylist.remove(position);
        makePlaylist();
    }

    public synchronized void removeItemFromPlaylist(MusicItem item) {
        // Removes the first element that equals item.
        initializedPlaylist.remove(item);
        makePlaylist();
    }

    public synchronized List<MusicItem> getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(List<MusicItem> newPlaylist) {
        initializedPlaylist = newPlaylist;
        makePlaylist();
    }

    public synchronized void setSection(int section) {
        this.section = section;
    }

    public synchronized int getSection() {
        return section;
    }

    public synchronized void setSectionDialog(int section) {
        this.sectionDialog = section;
    }

    public synchronized int getSectionDialog() {
        return sectionDialog;
    }

    public synchronized MusicItem getItemPlaying() {
        return itemPlaying;
    }

    public synchronized void setItemPlaying(MusicItem item) {
        // Stopping first notifies observers with MP_STOP for the old item before the MP_PLAY
        // below.
        if (currentPlaying != -1) {
            setStopped();
        }
        eventsMap = new HashMap<>(1);
        eventsMap.put(Event.MP_PLAY, item);
        itemPlaying = item;
        setCurrentPlaying(item.get_id());
        Log.e(TAG, "Cur: " + currentPlaying);
        Log.e(TAG, "Cur: " + item.get_id());
        // Either way lastPlaying ends up as the new item: a copy when it was null, otherwise the
        // same object.
        if (lastPlaying == null) {
            lastPlaying = new MusicItem(item);
        } else {
            setLastPlaying(item);
        }
        setChanged();
        notifyObservers(eventsMap);
        Log.d(TAG, "setItemPlaying: ");
    }

    public synchronized MusicItem getLastPlaying() {
        return lastPlaying;
    }

    public synchronized void setLastPlaying(MusicItem item) {
        lastPlaying = item;
    }

    public synchronized void setCurrentPlaying(int item) {
        currentPlaying = item;
    }

    public synchronized int getCurrentPlaying() {
        return currentPlaying;
    }

    public synchronized void setShuffleMode(boolean newMode) {
        // Rebuilds even when the mode is unchanged, so setting true again reshuffles the list.
        shuffled = newMode;
        makePlaylist();
    }

    public synchronized void setStopped() {
        HashMap<Event, MusicItem> eventsMap = new HashMap<>(1);
        // Sent even when nothing is playing; in that case the map holds a null item.
        eventsMap.put(Event.MP_STOP, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new MusicItem(itemPlaying);
        }
        currentPlaying = -1;
        itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
        Log.d(TAG, "setStopped: ");
    }

    public void setPlaylistOpen(boolean open) {
        isOpen = open;
    }

    public Boolean isPlaylistOpen() {
        return isOpen;
    }
}
