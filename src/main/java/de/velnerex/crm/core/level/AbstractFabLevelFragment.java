/*
 * Base fragment that runs a level's floating action button menu and pull-to-refresh.
 * initFabActions asks the subclass to choose an AbstractEntryActionStrategy, lets it build buttons
 * into fab_container and fab_save, then waits one pre-draw pass to measure the sub-buttons and
 * tuck them behind the main button. handleFabAnimation toggles mExpanded and animates between the
 * two states, and a change of offline mode rebuilds the buttons with the new flag. Refresh, scroll
 * and progress listeners are attached in onResumeFragment and removed in onPauseFragment.
 */
package de.velnerex.crm.core.level;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.view.FabHandler;
import de.velnerex.crm.module.view.HidingViewScrollListener;
import de.velnerex.crm.module.view.ProgressIndicatorObserver;
import de.velnerex.crm.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractFabLevelFragment extends AbstractLevelFragment implements ViewTreeObserver.OnPreDrawListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * May stay null, and every use in this class checks it first.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set by resolveActionStrategy; while null, no buttons are built and isLongTouchAvailable is
     * false.
     */
    public AbstractEntryActionStrategy actionResolverStrategy;

    /**
     * True while the sub-buttons are shown; onStop and setOfflineEnabled collapse the menu before
     * going on.
     */
    public boolean mExpanded = false;
    protected List<IButtonAction> mFabActions;
    /**
     * For each sub-button, its vertical distance from the main sub button, measured in
     * initSubFabsOffset and used as the collapsed translation.
     */
    private float[] mSubFabsOffset;
    protected HidingViewScrollListener mHidingScrollListener;
    private ImageButton mFabSub;
    /**
     * Replaced through setFabSubViews; while it stays empty, initSubFabsOffset builds a
     * zero-length offset array.
     */
    private List<RelativeLayout> mSubFabViews = new ArrayList<>();

    protected abstract @LayoutRes int getLayoutResourceId();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        SlidingPaneLayout panel = view.findViewById(R.id.slidingpane);
        if (panel != null) {
            // A transparent fade colour keeps the covered pane from being dimmed when the sliding
            // pane opens.
            panel.setSliderFadeColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
        return view;
    }

    protected abstract void resolveActionStrategy(View view);

    /**
     * Configures the actions that can be triggered by the floating action button.
     */
    protected void initFabActions(View rootView) {
        final RelativeLayout fabContainerLayout = rootView.findViewById(R.id.fab_container);
        final RelativeLayout fabSave = rootView.findViewById(R.id.fab_save);
        resolveActionStrategy(rootView);
        if (actionResolverStrategy != null && fabContainerLayout != null) {
            // Old buttons are removed first so a repeated call does not add a second set.
            fabContainerLayout.removeAllViews();
            if (fabSave != null) {
                fabSave.removeAllViews();
            }
            mFabActions = actionResolverStrategy.initFABs(
                    new WeakReference<>(this),
                    fabContainerLayout,
                    fabSave,
                    mOfflineEnabled);
            // Removing before adding keeps a single registration; onPreDraw unregisters it again
            // after one pass.
            fabContainerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            fabContainerLayout.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }
        if (mHidingScrollListener != null) {
            mHidingScrollListener.removeListener();
        }
        // Progress events are only handled while the fragment is resumed.
        ProgressIndicatorObserver.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        if (mHidingScrollListener != null) {
            mHidingScrollListener.addListener();
        }
        ProgressIndicatorObserver.getInstance().addObserver(this);
    }

    /**
     * The pull-to-refresh spinner shows while a command tagged with this level loads.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Events are matched by fragment tag, so progress for another level leaves this spinner
        // untouched.
        if (data instanceof ProgressIndicatorObserver.ProgressIndicatorEvent && mSwipeRefreshLayout != null
                && getTag() != null && getTag().equals(((ProgressIndicatorObserver.ProgressIndicatorEvent) data).mFragmentTag)) {
            mSwipeRefreshLayout.setRefreshing(((ProgressIndicatorObserver.ProgressIndicatorEvent) data).mVisible);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RelativeLayout outerFabLayout = getView().findViewById(R.id.fab_container);
        if (outerFabLayout != null) {
            outerFabLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            // Collapsing on stop means the menu reappears closed when the fragment comes back.
            if (mExpanded) {
                handleFabAnimation();
            }
        }
    }

    public void handleFabAnimation() {
        RelativeLayout outerFabLayout = getView().findViewById(R.id.fab_container);
        if (outerFabLayout != null) {
            // The flag is flipped before the call, so FabHandler receives the target state: true
            // means expand.
            mExpanded = !mExpanded;
            FabHandler.animateFAB(this, getActivity(), outerFabLayout, mSubFabViews, mExpanded, mSubFabsOffset);
        }
    }

    @Override
    public boolean onPreDraw() {
        RelativeLayout fabContainerLayout = (RelativeLayout) getView().findViewById(R.id.fab_container);
        // One-shot: the offsets only need measuring once per build of the buttons.
        fabContainerLayout.getViewTreeObserver().removeOnPreDrawListener(this);

        initSubFabsOffset();

        // Returning true lets the current frame draw with the new translations.
        return true;
    }

    /**
     * Example: with the main sub button at y=800 and a sub-button at y=650, the offset is 150 and
     * the sub-button is shifted 150 down to sit on the main button. mFabSub must be set whenever
     * the list is non-empty.
     */
    protected void initSubFabsOffset() {
        mSubFabsOffset = new float[mSubFabViews.size()];
        for (int i = 0; i < mSubFabsOffset.length; i++) {
            RelativeLayout currentSubFab = mSubFabViews.get(i);
            mSubFabsOffset[i] = mFabSub.getY() - currentSubFab.getY();
            currentSubFab.setTranslationY(mSubFabsOffset[i]);
        }
    }

    @Override
    public void onRefresh() {
        // When the server is unreachable, no load starts; instead the app is flagged offline
        // through the shared observable.
        if (Utilities.isReachable(getActivity())) {
            onRefreshRunning();
        } else {
            DefaultObservable.getInstance().setOfflineEnabled(true);
        }
    }

    protected void onRefreshRunning() {
        // hook for subclasses that load elements asynchronously
    }

    @Override
    protected void setOfflineEnabled(boolean offlineEnabled) {
        super.setOfflineEnabled(offlineEnabled);

        if (mSwipeRefreshLayout != null) {
            // While offline, the spinner is stopped and the refresh gesture is disabled.
            if (offlineEnabled) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mSwipeRefreshLayout.setEnabled(!offlineEnabled);
        }

        if (getView() != null) {
            RelativeLayout fabContainer = getView().findViewById(R.id.fab_container);
            if (fabContainer != null && actionResolverStrategy != null) {
                RelativeLayout fabSave = getView().findViewById(R.id.fab_save);

                // The menu is collapsed before its views are removed so the expanded state does
                // not outlive the old buttons.
                if (mExpanded) {
                    handleFabAnimation();
                }

                fabContainer.removeAllViews();
                if (fabSave != null) {
                    fabSave.removeAllViews();
                }

                for (int i = 0; i < fabContainer.getChildCount(); i++) {
                    final View v = fabContainer.getChildAt(i);
                    if (v != null) {
                        v.setOnClickListener(null);
                    }
                }

                // Old actions are disposed before the strategy builds replacements for the new
                // offline flag.
                if (mFabActions != null) {
                    for (IButtonAction button : mFabActions) {
                        button.dispose();
                    }
                }

                mFabActions = actionResolverStrategy.initFABs(
                        new WeakReference<>(this),
                        fabContainer,
                        fabSave,
                        offlineEnabled);
                // Re-arms the one-shot pre-draw listener so offsets are measured for the rebuilt
                // buttons.
                fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                fabContainer.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the view still exists.
        Utilities.hideKeyBoardFrom(getContext(), getView());
        RelativeLayout fabContainer = getView().findViewById(R.id.fab_container);
        if (fabContainer != null) {
            fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);

            // Clearing click listeners stops the old views from calling into this fragment after
            // its view is gone.
            for (int i = 0; i < fabContainer.getChildCount(); i++) {
                final View v = fabContainer.getChildAt(i);
                if (v != null) {
                    v.setOnClickListener(null);
                }
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Final disposal; nulling the list keeps a later rebuild from disposing the same actions
        // twice.
        if (mFabActions != null) {
            for (IButtonAction button : mFabActions) {
                button.dispose();
            }
            mFabActions.clear();
            mFabActions = null;
        }
    }

    public void setFabSub(ImageButton buttonFabSub) {
        mFabSub = buttonFabSub;
    }

    public void setFabSubViews(List<RelativeLayout> fabSubViews) {
        mSubFabViews = fabSubViews;
    }

    /**
     * Long touch is offered only once a strategy has been resolved.
     */
    protected boolean isLongTouchAvailable() {
        return actionResolverStrategy != null;
    }

}
