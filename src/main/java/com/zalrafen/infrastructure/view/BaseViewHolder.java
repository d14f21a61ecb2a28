package com.zalrafen.infrastructure.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a BaseRecyclerAdapter, showing one item of type T.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * position is the adapter position when bound. It goes stale after inserts or removals above
     * it until the row is bound again.
     */
    public abstract void bind(T t, int position);
}
