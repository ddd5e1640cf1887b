// Stands in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base.BaseQuickAdapter),
// which no registry serves in 2.x. A small working replacement with only the members this project calls.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that inflates one item layout, hands each item to {@link #convert}, and
 * reports item, long and child clicks to listeners. While there is no data and an empty view is
 * set, the adapter shows that view as its single item.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    /** View type of the single item that shows the empty view. */
    public static final int EMPTY_VIEW = 0x00000555;

    private final int layoutResId;
    private List<T> data;
    private FrameLayout emptyLayout;
    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemChildClickListener onItemChildClickListener;

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /** The adapter keeps its own mutable copy of {@code data}. */
    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        // The list passed in is copied, unlike the library, which keeps the caller's list itself;
        // changes to the caller's list after this call do not reach the adapter.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
    }

    /** Binds one data item to its holder. */
    protected abstract void convert(K helper, T item);

    /** Wraps an inflated item view in a holder; subclasses may adjust the view first. */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        return (K) new BaseViewHolder(view);
    }

    /** Sets this adapter on the RecyclerView and remembers it for {@link #getRecyclerView()}. */
    public void bindToRecyclerView(RecyclerView recyclerView) {
        // The library throws when an adapter is bound a second time; this stub just binds again.
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(this);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Replaces the data (a copy of {@code data} is kept) and refreshes the list. */
    public void setNewData(List<T> data) {
        // Copied here too; the library keeps the given list itself.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        notifyDataSetChanged();
    }

    /** The adapter's live data list; changing it needs a notify call. */
    public List<T> getData() {
        return data;
    }

    /** The item at {@code position}, or null when the position is outside the data. */
    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /** Removes the item at {@code position} and tells the list. */
    public void remove(int position) {
        // An out-of-range position is ignored here; the library removes without a check, so
        // List.remove throws.
        if (position < 0 || position >= data.size()) {
            return;
        }
        data.remove(position);
        if (data.isEmpty() && emptyLayout != null) {
            // The removed row turns into the empty-view row.
            notifyDataSetChanged();
            return;
        }
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size() - position);
    }

    /** The view with {@code viewId} inside the item laid out at {@code position}, or null. */
    public View getViewByPosition(int position, int viewId) {
        // With no bound RecyclerView this stub gives null; the library throws instead.
        if (recyclerView == null) {
            return null;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        return holder instanceof BaseViewHolder ? ((BaseViewHolder) holder).getView(viewId) : null;
    }

    /**
     * Shows {@code emptyView} while there is no data. The view is put into a full-size FrameLayout,
     * so it may be given FrameLayout.LayoutParams afterwards.
     */
    public void setEmptyView(View emptyView) {
        if (emptyLayout == null) {
            emptyLayout = new FrameLayout(emptyView.getContext());
            emptyLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyLayout.removeAllViews();
        detach(emptyView);
        emptyLayout.addView(emptyView);
        notifyDataSetChanged();
    }

    /** The layout that holds the empty view, or null when none was set. */
    public View getEmptyView() {
        return emptyLayout;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    private boolean showsEmptyView() {
        return data.isEmpty() && emptyLayout != null;
    }

    @Override
    public int getItemCount() {
        return showsEmptyView() ? 1 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showsEmptyView() ? EMPTY_VIEW : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW) {
            detach(emptyLayout);
            return (K) new BaseViewHolder(emptyLayout);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        final K holder = createBaseViewHolder(view);
        holder.attachAdapter(this);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                        && onItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() != EMPTY_VIEW) {
            convert(holder, getItem(position));
        }
    }

    /** Remembers the RecyclerView and lets the empty-view row span a whole grid row. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup inner = grid.getSpanSizeLookup();
            if (!(inner instanceof EmptyRowSpanLookup)) {
                grid.setSpanSizeLookup(new EmptyRowSpanLookup(this, grid, inner));
            }
        }
    }

    /** Reports a click on a child view registered with {@link BaseViewHolder#addOnClickListener}. */
    void dispatchItemChildClick(View view, int position) {
        if (onItemChildClickListener != null) {
            onItemChildClickListener.onItemChildClick(this, view, position);
        }
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private static final class EmptyRowSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final BaseQuickAdapter<?, ?> adapter;
        private final GridLayoutManager grid;
        private final GridLayoutManager.SpanSizeLookup inner;

        EmptyRowSpanLookup(BaseQuickAdapter<?, ?> adapter, GridLayoutManager grid, GridLayoutManager.SpanSizeLookup inner) {
            this.adapter = adapter;
            this.grid = grid;
            this.inner = inner;
        }

        @Override
        public int getSpanSize(int position) {
            return adapter.getItemViewType(position) == EMPTY_VIEW ? grid.getSpanCount() : inner.getSpanSize(position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        /** Returns true when the long click was consumed. */
        boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }
}
