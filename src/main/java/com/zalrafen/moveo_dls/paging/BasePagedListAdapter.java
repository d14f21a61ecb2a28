/*
 * Base paging adapter that shows data rows and, while the status is PAGING, a loading row at the
 * last position. hasExtraRow turns the status into whether that row exists, and getItemViewType
 * uses it to pick the row type. onCreateViewHolder then inflates the subclass's item or loading
 * layout for that type, and onBindViewHolder binds only item rows. Subclasses supply both layout
 * ids and both holder factories. They call setPagingStatus so that the RecyclerView is notified
 * when the loading row appears or disappears.
 */
package com.zalrafen.moveo_dls.paging;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BasePagedListAdapter<T, VH extends BasePagedListAdapter.ViewHolder>
        extends PagedListAdapter<T, VH> {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_LOADING = 1;

    public enum Status {
        PAGING,
        NO_MORE_DATA,
        ERROR
    }
    /**
     * Starts as PAGING, so hasExtraRow is true before any status has been set.
     */
    private Status status = Status.PAGING;

    protected BasePagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        super(diffCallback);
    }

    public static abstract class ViewHolder<T> extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bind(T data, int position);

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int viewType = getItemViewType(position);

        if(viewType == VIEW_TYPE_ITEM) {
            // With placeholders enabled, getItem can return null, so bind implementations must
            // accept null data.
            holder.bind(getItem(position), position);
        } else if(viewType == VIEW_TYPE_LOADING) {
        } else {
            // Do nothing..
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_ITEM:
                return instantiateViewHolder(inflater.inflate(getLayoutId(), parent, false));
            case VIEW_TYPE_LOADING:
                return instantiateLoader(inflater.inflate(getLoadingLayoutId(), parent, false));
        }
        throw new IllegalArgumentException("unknown view type $viewType");
    }

    abstract protected VH instantiateViewHolder(View itemView);

    abstract protected VH instantiateLoader(View loadingView);


    protected boolean hasExtraRow() {
        return status != null && status == Status.PAGING;
    }

    // Method for base extension for return suited view type
    @Override
    public int getItemViewType(int position) {
        // Example: with getItemCount() at 11 while PAGING, position 10 is the loading row and
        // positions 0 to 9 are items; under any other status every position is an item.
        if (hasExtraRow() && position == getItemCount() - 1) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    protected abstract Integer getLayoutId();

    protected abstract Integer getLoadingLayoutId();

    public Status getPagingStatus() {
        return status;
    }

    public void setPagingStatus(Status newStatus) {
        Status oldState = status;
        boolean wasExtraRow = hasExtraRow();
        status = newStatus;
        boolean hasExtraRow = hasExtraRow();
        // Moving between ERROR and NO_MORE_DATA leaves the row absent in both states, so no insert
        // or remove is sent.
        if (wasExtraRow != hasExtraRow) {
            if (wasExtraRow) {
                notifyItemRemoved(getItemCount());
            } else {
                notifyItemInserted(getItemCount());
            }
        } else if (hasExtraRow && oldState != newStatus) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

}
