/*
 * Playback commands a fragment sends its host: skip, seek, pause, resume, repeat, shuffle and jump
 * to a position.
 */
package ru.syvitro.playerforvk.listener;

public interface OnFragmentInteractionListener {

    void playPrevious();

    void playNext();

    void seekBackward();

    void seekForward();

    void pauseMusic();

    void resumeMusic();

    void setRepeatMode(boolean isRepeat);

    void setShuffleMode(boolean isShuffle);

    void playHere(int progress);
}
