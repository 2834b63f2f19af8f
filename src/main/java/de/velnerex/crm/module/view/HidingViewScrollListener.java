/*
 * Hides and re-shows groups of views as a scrollable view scrolls: "up" views slide up and "down"
 * views slide down, each by its height plus vertical margins. addListener attaches a RecyclerView
 * or NestedScrollView listener according to the scrolling view's type. Each listener accumulates
 * scroll distance, calls onHide past the hide threshold, then calls onShow after enough reverse
 * scrolling. An optional DependingSizeView swaps a view's height between two values while the
 * weight of the grandparent SwipeRefreshLayout is toggled.
 */
package de.velnerex.crm.module.view;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.velnerex.crm.R;

import java.util.ArrayList;
import java.util.List;

public class HidingViewScrollListener {

    /**
     * Default thresholds, compared against accumulated scroll pixels.
     */
    private static final int HIDE_THRESHOLD = 48;
    private static final int SHOW_THRESHOLD = 20;
    /**
     * Property name animated by ObjectAnimator.
     */
    private static final String TRANSLATION_Y = "translationY";
    private HidingListenerVO mHidingListenerVO;
    /**
     * Kept so removeListener can remove the same instance; the NestedScrollView case needs no
     * reference because it detaches by setting null.
     */
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private int mHideThreshold;
    private int mShowThreshold;

    public HidingViewScrollListener(HidingListenerVO pHideListenerVO){
        this(pHideListenerVO, HIDE_THRESHOLD, SHOW_THRESHOLD);
    }

    public HidingViewScrollListener(HidingListenerVO pHideListenerVO, int pHideThreshold, int pShowThreshold){
        mHidingListenerVO = pHideListenerVO;
        mHideThreshold = pHideThreshold;
        mShowThreshold = pShowThreshold;
    }

    public void addListener() {

        // Any other view type gets no listener.
        if(mHidingListenerVO.scrollingView instanceof RecyclerView) {
            mRecyclerViewScrollListener = new RecyclerViewScrollListener(this);
            ((RecyclerView)mHidingListenerVO.scrollingView).addOnScrollListener(mRecyclerViewScrollListener);
        } else if(mHidingListenerVO.scrollingView instanceof NestedScrollView){
            NestedScrollViewScrollListener scrollListener = new NestedScrollViewScrollListener(this);
            ((NestedScrollView)mHidingListenerVO.scrollingView).setOnScrollChangeListener(scrollListener);
        }
    }

    public void removeListener() {
        if(mHidingListenerVO.scrollingView instanceof RecyclerView) {
            ((RecyclerView)mHidingListenerVO.scrollingView).removeOnScrollListener(mRecyclerViewScrollListener);
        }
        else if(mHidingListenerVO.scrollingView instanceof NestedScrollView) {
            ((NestedScrollView)mHidingListenerVO.scrollingView).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)null);
        }
    }

    private void onHide() {

        for (View view: mHidingListenerVO.hidingUpViews) {
            if(view != null) {
                int bottomMargin = 0;
                int topMargin = 0;
                if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                    bottomMargin = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin;
                    topMargin = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin;
                }

                // Animates from 0 to minus (height + margins). For example, height 56 with margins
                // 8 and 8 gives -72, which moves the view fully off the top.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0,  -(view.getHeight() + bottomMargin + topMargin)).setDuration(view.getResources().getInteger(
                        android.R.integer.config_shortAnimTime));
                animator.start();
            }
        }
        for (View view: mHidingListenerVO.hidingDownViews) {
            if(view != null) {
                int bottomMargin = 0;
                int topMargin = 0;
                if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                    bottomMargin = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin;
                    topMargin = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin;
                }
                // The same distance, positive, so the view slides off the bottom.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0,  view.getHeight() + bottomMargin + topMargin).setDuration(view.getResources().getInteger(
                        android.R.integer.config_shortAnimTime));
                animator.start();
            }

            // This sits inside the down-views loop, so it runs once per down view and not at all
            // when that list is empty.
            if(mHidingListenerVO.dependentSizingView != null) {
                mHidingListenerVO.dependentSizingView.dependingView.getLayoutParams().height = mHidingListenerVO.dependentSizingView.newValue;
                // Assumes the scrolling view's grandparent is a SwipeRefreshLayout whose params
                // are LinearLayout params; any other layout throws ClassCastException. While
                // hidden, it fills its parent with weight 0.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((SwipeRefreshLayout)mHidingListenerVO.scrollingView.getParent().getParent()).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.weight = 0;
                ((SwipeRefreshLayout)mHidingListenerVO.scrollingView.getParent().getParent()).setLayoutParams(params);
            }
        }
    }

    private void onShow() {

        for (View view: mHidingListenerVO.hidingUpViews) {

            if(view != null) {
                // Animates back to 0 from wherever the hide left the view, with a decelerating
                // ease.
                view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
            }
        }

        for (View view: mHidingListenerVO.hidingDownViews) {
            if(view != null) {
                view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
            }

        }

        if(mHidingListenerVO.dependentSizingView != null) {
          mHidingListenerVO.dependentSizingView.dependingView.getLayoutParams().height = mHidingListenerVO.dependentSizingView.oldValue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((SwipeRefreshLayout)mHidingListenerVO.scrollingView.getParent().getParent()).getLayoutParams();
            // Height 0 with weight 1 lets the refresh layout take the space left over in the
            // LinearLayout.
            params.height = 0;
            params.weight = 1;
            ((SwipeRefreshLayout)mHidingListenerVO.scrollingView.getParent().getParent()).setLayoutParams(params);
        }
    }

    public static class HidingListenerVO {
        public View scrollingView;
        public List<View> hidingDownViews = new ArrayList<>();
        public List<View> hidingUpViews = new ArrayList<>();
        /**
         * Optional; when null, no resizing takes place.
         */
        public DependingSizeView dependentSizingView;
    }

    public static class DependingSizeView{
        public View dependingView;
        /**
         * oldValue is applied on show and newValue on hide.
         */
        public int oldValue;
        public int newValue;
    }

    private static class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        private HidingViewScrollListener mHidingViewScrollListener;

        /**
         * Pixels scrolled in the direction that would change visibility since the last toggle:
         * positive downward while visible, negative upward while hidden.
         */
        private int scrolledDistance = 0;
        private boolean controlsVisible = true;

        public RecyclerViewScrollListener(HidingViewScrollListener pScrollListener){
            mHidingViewScrollListener = pScrollListener;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Thresholds are checked before adding this event's dy, so the toggle lands one event
            // after crossing. With a threshold of 48, scrolls of 30 and 25 reach 55, and the next
            // event hides.
            if (scrolledDistance > mHidingViewScrollListener.mHideThreshold && controlsVisible) {
                mHidingViewScrollListener.onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -mHidingViewScrollListener.mShowThreshold && !controlsVisible) {
                mHidingViewScrollListener.onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }
            // Scrolling against the current direction is ignored rather than subtracted.
            if((controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
                scrolledDistance += dy;
            }
        }
    }

    private static class NestedScrollViewScrollListener implements NestedScrollView.OnScrollChangeListener {

        private HidingViewScrollListener mHidingViewScrollListener;

        private int scrolledDistance = 0;
        private boolean controlsVisible = true;

        public NestedScrollViewScrollListener(HidingViewScrollListener pHidingViewScrollListener){
            mHidingViewScrollListener = pHidingViewScrollListener;
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

            // Unlike the RecyclerView variant, the hidden state counts upward scroll as positive,
            // so both checks compare against positive thresholds.
            if (scrolledDistance > mHidingViewScrollListener.mHideThreshold && controlsVisible) {
                mHidingViewScrollListener.onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance > mHidingViewScrollListener.mShowThreshold && !controlsVisible) {
                mHidingViewScrollListener.onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }
            // The sign of scrollY is passed as the direction. When no further scroll is possible
            // that way, the view is pushed by the fab_size dimension.
            boolean onBottom = !v.canScrollVertically(scrollY);
            int height = (int)v.getResources().getDimension(R.dimen.fab_size);
            if(onBottom){
                v.scrollBy(0, height);
            }

            // While visible, downward scroll adds and upward scroll subtracts; while hidden, only
            // upward scroll adds, as a positive amount.
            if(controlsVisible && scrollY > oldScrollY){
                scrolledDistance += (scrollY - oldScrollY);
            }else if(controlsVisible && scrollY < oldScrollY) {

               scrolledDistance += (scrollY - oldScrollY);
            } else if(!controlsVisible && scrollY < oldScrollY) {
                scrolledDistance += (oldScrollY - scrollY);
            }

            // Clamped at 0. For example, while visible, down 30 and then up 40 gives -10, which is
            // reset to 0.
            if(scrolledDistance < 0){
                scrolledDistance = 0;
            }
        }
    }
}
