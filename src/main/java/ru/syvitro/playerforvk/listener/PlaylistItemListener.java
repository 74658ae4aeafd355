/*
 * Reports a playlist click with the full list and the clicked index.
 */
package ru.syvitro.playerforvk.listener;

import java.util.List;

import ru.syvitro.playerforvk.model.PlayList;

public interface PlaylistItemListener {
    void onPlaylistItemClick(List<PlayList> items, int position);
}
