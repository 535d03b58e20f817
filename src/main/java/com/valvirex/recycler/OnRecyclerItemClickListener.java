package com.valvirex.recycler;

import android.view.View;

/**
 * Receives taps on RecyclerView rows; the adapters call it with the row's view and its position.
 */
public interface OnRecyclerItemClickListener {

    void onItemClick(View view, int position);
}
