package de.velnerex.crm.module.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import de.velnerex.crm.core.level.AbstractFabLevelFragment;

import java.util.List;

/**
 * Animations of the floating action buttons: the sub-buttons unfold from and fold back onto the
 * expand button, and the whole button area slides out of the way and back.
 */
public class FabHandler {

    private FabHandler() {
    }

    /**
     * Expanded: each sub-button shows and moves from its offset (on top of the expand button) to
     * its place. Collapsed: each moves back onto the expand button and hides. offsets holds one
     * value per sub-button, as AbstractFabLevelFragment.initSubFabsOffset computes them; without
     * offsets the sub-buttons only show or hide.
     */
    public static void animateFAB(AbstractFabLevelFragment fragment, Activity activity, RelativeLayout fabContainer,
                                  List<RelativeLayout> subFabViews, boolean expanded, float[] offsets) {
        if (fragment == null || activity == null || fabContainer == null || subFabViews == null) {
            return;
        }
        for (int i = 0; i < subFabViews.size(); i++) {
            final RelativeLayout subFab = subFabViews.get(i);
            if (subFab == null) {
                continue;
            }
            float offset = offsets != null && i < offsets.length ? offsets[i] : 0;
            subFab.animate().cancel();
            if (expanded) {
                subFab.setVisibility(View.VISIBLE);
                subFab.setTranslationY(offset);
                subFab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
            } else {
                subFab.animate().translationY(offset).setInterpolator(new DecelerateInterpolator(2))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                subFab.setVisibility(View.INVISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * Slides the view down below its own bottom edge.
     */
    public static void onHide(View view) {
        if (view != null) {
            view.animate().translationY(view.getHeight()).setInterpolator(new DecelerateInterpolator(2));
        }
    }

    public static void onShow(View view) {
        if (view != null) {
            view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
        }
    }
}
