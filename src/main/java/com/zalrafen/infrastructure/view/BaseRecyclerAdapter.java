package com.zalrafen.infrastructure.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of T it owns; each row's holder binds the item at its position.
 */
public abstract class BaseRecyclerAdapter<VH extends BaseViewHolder<T>, T> extends RecyclerView.Adapter<VH> {
    private final List<T> data = new ArrayList<>();

    protected abstract Class<T> getDataType();

    /**
     * The adapter's own list: after changing it in place, pass it back to update(List).
     */
    public List<T> getData() {
        return data;
    }

    /**
     * Shows items (none for null) instead of the current ones.
     */
    public void update(List<T> items) {
        // Copied before clearing, because items may be getData() itself, and clear() would empty
        // it before addAll.
        List<T> copy = items == null ? new ArrayList<>() : new ArrayList<>(items);
        data.clear();
        data.addAll(copy);
        notifyDataSetChanged();
    }

    /**
     * Adds item at the end.
     */
    public void update(T item) {
        data.add(item);
        // Position of the new last row.
        notifyItemInserted(data.size() - 1);
    }

    public void addItemAt(int index, T item) {
        data.add(index, item);
        notifyItemInserted(index);
    }

    public void remove(T item) {
        // Only the first equal item is removed; an item not in the list changes nothing.
        int index = data.indexOf(item);
        if (index >= 0) {
            data.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bind(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
