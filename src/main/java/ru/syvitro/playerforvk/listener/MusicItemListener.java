/*
 * Callbacks for actions on one track: long press, play along with its list and a remove flag,
 * download, and removal from a downloaded-tracks adapter at a position.
 */
package ru.syvitro.playerforvk.listener;

import java.util.List;

import ru.syvitro.playerforvk.adapter.DownloadedAdapter;
import ru.syvitro.playerforvk.model.MusicItem;

public interface MusicItemListener {

    void onItemLongPressed(MusicItem musicItem);

    void onPlayButtonPressed(MusicItem musicItem, List<MusicItem> musicList, boolean isRemove);

    void onDownloadButtonPressed(MusicItem musicItem);

    void onRemoveButtonPressed(MusicItem musicItem, DownloadedAdapter downloadedAdapter, int position);

}
