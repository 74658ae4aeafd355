/*
 * Subclasses LinearLayoutManager with no overrides; its constructor passes context, orientation
 * and the reverse-layout flag unchanged to the parent.
 */
package ru.syvitro.playerforvk.fragment;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The downloaded list's layout manager.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
