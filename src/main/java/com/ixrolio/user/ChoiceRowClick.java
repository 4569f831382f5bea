package com.ixrolio.user;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Click handler of one row of a settings single-choice list: forwards each click to
 * UserReleaseActivity.onChoiceRowClick.
 */
public final class ChoiceRowClick implements View.OnClickListener {
    public final UserReleaseActivity activity;
    public final int[] selected;
    public final int row;
    public final int[] previous;
    public final int[] focus;
    public final boolean[] busy;
    public final LinearLayout[] rows;
    public final Runnable[] render;

    /**
     * The arrays are stored by reference, not copied, so anything written into them between clicks
     * is seen on the next click. Only row is a fixed value.
     */
    public ChoiceRowClick(UserReleaseActivity activity, int[] selected, int row, int[] previous, int[] focus,
            boolean[] busy, LinearLayout[] rows, Runnable[] render) {
        this.activity = activity;
        this.selected = selected;
        this.row = row;
        this.previous = previous;
        this.focus = focus;
        this.busy = busy;
        this.rows = rows;
        this.render = render;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the target's parameters. The three int[] are interchangeable
        // to the compiler, so a swap would still build.
        UserReleaseActivity.onChoiceRowClick(activity, selected, row, previous, focus, busy, rows, render, view);
    }
}
