/*
 * Row clicks are found through the RecyclerView's own lookup: a view's adapter position picks the
 * row. Two shared listeners serve every row. The listeners reach rows in two ways: applyToChildren
 * sets them on the rows shown now, and the attach listener sets them on rows attached later.
 * Supports sit in a static map that holds both the RecyclerView and its support only weakly. The
 * support stays alive because the RecyclerView holds its attach listener, and that listener
 * references the support.
 */
package de.velnerex.crm.module.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Row clicks for a RecyclerView, which has no item click listener of its own. One instance per
 * RecyclerView: addTo returns the attached one or attaches a new one, removeFrom detaches it.
 */
public class ItemClickSupport {

    /**
     * Gets the adapter position of the tapped row, not its index among the child views.
     */
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Weak keys let a dropped RecyclerView be collected; weak values keep the map from holding
     * supports alive on its own.
     */
    private static final Map<RecyclerView, WeakReference<ItemClickSupport>> SUPPORTS = new WeakHashMap<>();

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            // The position is NO_POSITION for a row being removed or not yet laid out at a
            // position, so such taps are dropped.
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            // Yields false, so the view handles the press as usual, when there is no listener or
            // no position.
            return mOnItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && mOnItemLongClickListener.onItemLongClicked(mRecyclerView, position, v);
        }
    };

    /**
     * Recycled and new rows get the listeners here when they are attached; rows shown at setup get
     * them through applyToChildren.
     */
    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener);
            }
            if (mOnItemLongClickListener != null) {
                view.setOnLongClickListener(mOnLongClickListener);
            }
        }

        // Nothing to undo: a view keeps its listeners and reuses them when it is attached again.
        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // From here on the RecyclerView keeps this support reachable through the listener.
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        WeakReference<ItemClickSupport> ref = SUPPORTS.get(view);
        // The weak reference may already be cleared; a new support then replaces it.
        ItemClickSupport support = ref != null ? ref.get() : null;
        if (support == null) {
            support = new ItemClickSupport(view);
            SUPPORTS.put(view, new WeakReference<>(support));
        }
        return support;
    }

    /**
     * Returns the detached support, or null when none was attached.
     */
    public static ItemClickSupport removeFrom(RecyclerView view) {
        // The entry is removed first, so a later addTo attaches a fresh support.
        WeakReference<ItemClickSupport> ref = SUPPORTS.remove(view);
        ItemClickSupport support = ref != null ? ref.get() : null;
        if (support != null) {
            // Rows attached after this no longer receive the listeners.
            view.removeOnChildAttachStateChangeListener(support.mAttachListener);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // Returns this for chaining, as in addTo(view).setOnItemClickListener(listener).
        mOnItemClickListener = listener;
        applyToChildren();
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        applyToChildren();
        return this;
    }

    private void applyToChildren() {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            // Null listeners clear the rows' listeners, so the rows on screen follow the latest
            // setter at once.
            child.setOnClickListener(mOnItemClickListener != null ? mOnClickListener : null);
            child.setOnLongClickListener(mOnItemLongClickListener != null ? mOnLongClickListener : null);
        }
    }
}
