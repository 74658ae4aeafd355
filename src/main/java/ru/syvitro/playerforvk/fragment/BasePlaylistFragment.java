/*
 * Shared base for list pages: on attach it keeps the host activity as the MusicItemListener that
 * item actions go to, and it leaves musicItemList and pListener protected for subclasses.
 */
package ru.syvitro.playerforvk.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.List;

import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;

/**
 * A page that shows a track list and hands its item actions to the host activity.
 */
public class BasePlaylistFragment extends Fragment {

    private static final String TAG = BasePlaylistFragment.class.getSimpleName();
    protected List<MusicItem> musicItemList;
    protected MusicItemListener pListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach() called with: context = [" + activity + "]");
        // A host without MusicItemListener fails when the fragment attaches, with a
        // RuntimeException, rather than later on the first item action.
        if (activity instanceof MusicItemListener) {
            pListener = (MusicItemListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
}
