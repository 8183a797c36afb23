/*
 * Base holder for ListFragment rows; reset clears per-item state before each rebind.
 */
package com.bradetia.sb.ui.fragment.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ListFragmentViewHolder extends RecyclerView.ViewHolder {

    public abstract void reset();


    public ListFragmentViewHolder(View itemView) {
        super(itemView);
    }
}
