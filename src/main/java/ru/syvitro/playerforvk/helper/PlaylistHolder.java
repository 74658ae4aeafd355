/*
 * Holds the play queue and playback state as an Observable singleton created by newInstance;
 * getInstance returns null until then. It keeps the source list in given order and a working copy
 * that is rebuilt, and reshuffled when shuffle is on, after every change to the source or the
 * shuffle mode. Starting an item first stops any current one and then notifies observers, so they
 * receive a map keyed by MP_STOP and then one keyed by MP_PLAY. The setters of the playlist-open
 * flag are the only unsynchronized members.
 */
package ru.syvitro.playerforvk.helper;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import ru.syvitro.playerforvk.model.MusicItem;

public class PlaylistHolder extends Observable {
    private static final String TAG = PlaylistHolder.class.getSimpleName();
    private static PlaylistHolder playlistHolder = null;
    private List<MusicItem> playlist;
    /**
     * Kept by reference, so the add and remove methods also change the list the caller passed in.
     */
    private List<MusicItem> initializedPlaylist;
    private int section;
    private int sectionDialog;
    private MusicItem itemPlaying;
    private MusicItem lastPlaying;
    /**
     * -1 means nothing is playing; otherwise it holds the playing item's _id, not a list index.
     */
    private int currentPlaying = -1;
    private boolean shuffled;
    private boolean isOpen;
    HashMap<Event, MusicItem> eventsMap;

    private PlaylistHolder(List<MusicItem> playlist) {
        this.initializedPlaylist = playlist;
        makePlaylist();
    }

    public static PlaylistHolder getInstance() {
        return playlistHolder;
    }

    private void makePlaylist() {

        if (initializedPlaylist != null) {
            playlist = new ArrayList<>(initializedPlaylist);
            // Reshuffling on each rebuild means any add or remove reorders the whole shuffled
            // list.
            if (shuffled) {
                Collections.shuffle(playlist);
            }
        }
    }

    /**
     * Later calls keep the existing holder and replace only its source list, so shuffle mode,
     * sections and playing state carry over.
     */
    public static synchronized PlaylistHolder newInstance(List<MusicItem> playlist) {
        if (playlistHolder == null) {
            playlistHolder = new PlaylistHolder(playlist);
        } else {
            playlistHolder.setPlaylist(playlist);
        }
        return playlistHolder;
    }

    public synchronized void addInPlaylist(List<MusicItem> addition) {
        initializedPlaylist.addAll(addition);
        makePlaylist();
    }

    public synchronized void removeFromPlaylist(int position) {
        // Position indexes the source order, not the possibly shuffled list that getPlaylist
        // returns.
        initializedPlaylist.remove(position);
        makePlaylist();
    }

    public synchronized void removeItemFromPlaylist(MusicItem item) {
        // Removes the first element equal to item by equals().
        initializedPlaylist.remove(item);
        makePlaylist();
    }

    public synchronized List<MusicItem> getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(List<MusicItem> playlist) {
        this.initializedPlaylist = playlist;
        makePlaylist();
    }

    public synchronized void setSection(int section) {
        this.section = section;
    }

    public synchronized int getSection() {
        return section;
    }

    public synchronized void setSectionDialog(int section) {
        sectionDialog = section;
    }

    public synchronized int getSectionDialog() {
        return sectionDialog;
    }

    public synchronized MusicItem getItemPlaying() {
        return itemPlaying;
    }

    public synchronized void setItemPlaying(MusicItem itemPlaying) {
        // Stopping first sends observers MP_STOP for the old item before MP_PLAY for the new one.
        if (currentPlaying != -1) {
            setStopped();
        }
        eventsMap = new HashMap<>(1);
        eventsMap.put(Event.MP_PLAY, itemPlaying);
        this.itemPlaying = itemPlaying;
        setCurrentPlaying(itemPlaying.get_id());
        Log.e(TAG, "Cur: " + currentPlaying);
        Log.e(TAG, "Cur: " + itemPlaying.get_id());

        if (lastPlaying == null) {
            // The first time, lastPlaying gets a copy; afterwards it is set to the same reference
            // as itemPlaying.
            lastPlaying = new MusicItem(itemPlaying);
        } else {
            setLastPlaying(itemPlaying);
        }
        // Observable ignores notifyObservers unless setChanged was called since the last
        // notification.
        setChanged();
        notifyObservers(eventsMap);
        Log.d(TAG, "setItemPlaying: ");
    }

    public synchronized MusicItem getLastPlaying() {
        return lastPlaying;
    }

    public synchronized void setLastPlaying(MusicItem lastPlaying) {
        this.lastPlaying = lastPlaying;
    }

    public synchronized void setCurrentPlaying(int position) {
        currentPlaying = position;
    }

    public synchronized int getCurrentPlaying() {
        return currentPlaying;
    }

    public synchronized void setShuffleMode(boolean shuffleMode) {
        shuffled = shuffleMode;
        // Turning shuffle off rebuilds from the source, which restores the original order.
        makePlaylist();
    }

    public synchronized void setStopped() {
        // This local map shadows the field, so the MP_PLAY map built in setItemPlaying is left
        // unchanged.
        HashMap<Event, MusicItem> eventsMap = new HashMap<>(1);
        eventsMap.put(Event.MP_STOP, itemPlaying);
        if (itemPlaying != null) {
            // The copy keeps the last item available after itemPlaying is cleared; with nothing
            // playing, observers still get MP_STOP mapped to null.
            lastPlaying = new MusicItem(itemPlaying);
        }
        currentPlaying = -1;
        itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
        Log.d(TAG, "setStopped: ");
    }

    public void setPlaylistOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public Boolean isPlaylistOpen() {
        return isOpen;
    }
}
