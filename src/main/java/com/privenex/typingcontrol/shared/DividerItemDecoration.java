package com.privenex.typingcontrol.shared;

import android.content.Context;

/**
 * The list divider; androidx's decoration does the drawing.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
