/*
 * Builds the floating action buttons and contextual action-bar items for level fragments from
 * lists of actions that subclasses resolve. The three resolve methods return empty lists here, and
 * subclasses override them. initFABs picks the list resolver or the detail resolver by fragment
 * type. It puts the first action on the main button and the second on a direct button or a "more"
 * button, and stacks later actions in a column of sub buttons that it hands to the fragment.
 * initCABs adds one menu item per action and returns the actions keyed by drawable resource.
 */
package de.velnerex.crm.core.level.action.strategy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.SaveEntryAction;
import de.velnerex.crm.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEntryActionStrategy {

    /**
     * Default for detail fragments: no buttons. The order of an overriding list matters, because
     * initFABs puts index 0 on the main button and gives a SaveEntryAction at that index its own
     * container.
     */
    protected List<IButtonAction> resolveLevelFragmentFABs(boolean offlineMode) {
        List<IButtonAction> entryActions = new ArrayList<>();

        return entryActions;
    }

    /**
     * Default for list fragments: no buttons. initFABs calls this instead of
     * resolveLevelFragmentFABs when the fragment is an AbstractListLevelFragment.
     */
    protected List<IButtonAction> resolveListLevelFragmentFABs(boolean offlineMode) {
        List<IButtonAction> entryActions = new ArrayList<>();

        return entryActions;
    }

    /**
     * Default for the contextual action bar: no items. initCABs asks the fragment's own strategy
     * for this list, not this instance.
     */
    protected List<AbstractEntryAction> resolveListViewCABs(boolean offlineMode) {
        List<AbstractEntryAction> multiActions = new ArrayList<>();

        return multiActions;
    }

    /**
     * Takes the action list from the fragment's actionResolverStrategy and passes offline as true
     * whenever the activity is not reachable. Each action becomes a menu item whose item id and
     * map key are its drawable resource, so two actions sharing a drawable leave one map entry,
     * the later one.
     */
    public Map<Integer, AbstractEntryAction> initCABs(final AbstractFabLevelFragment fragment, Menu menu) {
        List<AbstractEntryAction> activeActions = fragment.actionResolverStrategy.resolveListViewCABs(!Utilities.isReachable(fragment.getActivity()));

        // Order counter. It starts at 1 and is incremented while the add call is built, before the
        // show-as-action flag is tested.
        int i =1;
        Map<Integer, AbstractEntryAction> actions = new HashMap<>();
        for (final AbstractEntryAction multiAction : activeActions) {
            Drawable icon = ContextCompat.getDrawable(fragment.getContext(), multiAction.getDrawableRes());
            // Because i has already been incremented, the first three items (i becomes 2, 3, 4)
            // are always shown, and from the fourth on (i = 5 and up) only if there is room.
            // Example: five actions get orders 1 to 5, and items 4 and 5 may move to overflow.
            MenuItem menuItem = menu.add(Menu.NONE, multiAction.getDrawableRes(), i++, fragment.getString(multiAction.getStringRes())).setIcon(DrawableCompat.wrap(icon)).setActionView(R.layout.menu_cab).setShowAsActionFlags(i <= 4 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
            ((TextView) menuItem.getActionView().findViewById(R.id.text_view_title_cab)).setText(multiAction.getStringRes());
            ((ImageView) menuItem.getActionView().findViewById(R.id.image_view_title_cab)).setImageDrawable(
                    ContextCompat.getDrawable(fragment.getContext(), multiAction.getDrawableRes()));
            // Taps land on the custom view inside the action view, so this listener, not the menu
            // item, is what runs the action.
            menuItem.getActionView().findViewById(R.id.view_title_cab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Only list fragments execute the action; for any other fragment type a tap
                    // does nothing. The retained fragment is looked up by its tag at click time.
                    if(fragment instanceof AbstractListLevelFragment) {
                        final RetainedFragment retainedFragment = (RetainedFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
                        multiAction.execute(retainedFragment);
                    }
                }
            });
            actions.put(multiAction.getDrawableRes(), multiAction);
        }

        return actions;
    }

    /**
     * Returns null when the fragment reference is missing or cleared, otherwise the full resolved
     * list, including any actions from the tenth on that get no button. Views are added to fab,
     * except that the main button goes into saveFab when the first action is a save.
     */
    public List<IButtonAction> initFABs(final WeakReference<AbstractFabLevelFragment> fragmentRef, RelativeLayout fab, RelativeLayout saveFab, boolean offlineMode) {
        if(fragmentRef == null || fragmentRef.get() == null) {
            return null;
        }

        final AbstractFabLevelFragment fragment = fragmentRef.get();
        final LayoutInflater inflater = (LayoutInflater) fab.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pixel sizes for the buttons. fabSpace is not final because it grows when the save button
        // is placed in its own container.
        final int fabMargin = (int) fragment.getResources().getDimension(R.dimen.fab_margin);
        final int fabSize = (int) fragment.getResources().getDimension(R.dimen.fab_size);
        int fabSpace = (int) fragment.getResources().getDimension(R.dimen.fab_padding);

        List<IButtonAction> activeActions = fragment instanceof AbstractListLevelFragment ? resolveListLevelFragmentFABs(offlineMode) : resolveLevelFragmentFABs(offlineMode);

        // Save is recognised only at index 0 and only when a separate saveFab container is given.
        boolean hasSaveAction = saveFab != null && activeActions.size() > 0 && activeActions.get(0) instanceof SaveEntryAction;

        final RetainedFragment mRetainedFragment = fragment.getRetainedVO().mRetainedFragment;

        List<RelativeLayout> subFabViews = new ArrayList<>();
        for (int cnt = 0; cnt < activeActions.size(); cnt++) {
            final IButtonAction entryAction = activeActions.get(cnt);

            // The click handlers of the main and second button reach the action only through this
            // weak reference, and do nothing once it is cleared. Sub buttons capture the action
            // directly instead.
            final WeakReference<IButtonAction> entryActionRef = new WeakReference<>(entryAction);

            // Index 0: the main button, anchored to the bottom end corner.
            if (cnt == 0) {
                ImageButton actionItem = (ImageButton) inflater.inflate(R.layout.fabview_main, null);
                RelativeLayout.LayoutParams layoutParamsActionItem = new RelativeLayout.LayoutParams(fabSize, fabSize);
                layoutParamsActionItem.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParamsActionItem.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParamsActionItem.setMargins(0, fabSpace, fabMargin, fabMargin);
                actionItem.setLayoutParams(layoutParamsActionItem);

                if(hasSaveAction) {
                    saveFab.addView(actionItem);
                    // The save button takes the bottom slot of its own container. The spacing for
                    // the next button therefore grows by one button size plus margin plus padding,
                    // which moves that button above the save button.
                    fabSpace += (int) fragment.getResources().getDimension(R.dimen.fab_size) + (int) fragment.getResources().getDimension(R.dimen.fab_margin) + (int) fragment.getResources().getDimension(R.dimen.fab_padding);
                } else {
                    fab.addView(actionItem);
                }

                actionItem.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), entryAction.getDrawableRes()));
                actionItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(entryActionRef.get() != null)
                            entryActionRef.get().execute(mRetainedFragment);
                    }
                });
            } else if (cnt == 1) {

                // Index 1: placed above the view with id fab_save when a save button exists,
                // otherwise above fab_main.
                ImageButton actionItem = (ImageButton) inflater.inflate(R.layout.fabview_more, null);
                RelativeLayout.LayoutParams layoutParamsActionItem = new RelativeLayout.LayoutParams(fabSize, fabSize);
                layoutParamsActionItem.addRule(RelativeLayout.ABOVE, hasSaveAction ? R.id.fab_save : R.id.fab_main);
                layoutParamsActionItem.addRule(RelativeLayout.ALIGN_PARENT_END);
                if (hasSaveAction)
                    layoutParamsActionItem.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParamsActionItem.setMargins(0, fabSpace, fabMargin, fabSpace);
                actionItem.setLayoutParams(layoutParamsActionItem);
                fab.addView(actionItem);

                // With exactly two actions, this button runs the second action directly. With
                // more, it becomes a "more" toggle that calls the fragment's handleFabAnimation,
                // and the second action moves into the first sub button.
                if (activeActions.size() == 2) {
                    actionItem.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), entryAction.getDrawableRes()));
                    actionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(entryActionRef.get() != null)
                                entryActionRef.get().execute(mRetainedFragment);
                        }
                    });
                } else {
                    actionItem.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_more, null));
                    actionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.handleFabAnimation();
                        }
                    });
                    fragment.setFabSub(actionItem);

                    // The first sub button sits above fab_more. Each later index anchors above the
                    // previous sub button's id, forming the chain fab_sub_first through
                    // fab_sub_eighth.
                    subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_first, R.id.fab_more, mRetainedFragment));
                }
            } else if (cnt == 2) {
                final int idOfElementAbove = R.id.fab_sub_first;
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_second, idOfElementAbove, mRetainedFragment));
            } else if (cnt == 3) {
                final int idOfElementAbove = R.id.fab_sub_second;
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_third, idOfElementAbove, mRetainedFragment));
            } else if (cnt == 4) {
                final int idOfElementAbove = R.id.fab_sub_third;
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_fourth, idOfElementAbove, mRetainedFragment));
            } else if (cnt == 5) {
                final int idOfElementAbove = R.id.fab_sub_fourth;
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_fifth, idOfElementAbove, mRetainedFragment));
            } else if (cnt == 6) {
                final int idOfElementAbove = R.id.fab_sub_fifth;
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_sixth, idOfElementAbove, mRetainedFragment));
            } else if (cnt == 7) {
                final int idOfElementAbove = R.id.fab_sub_sixth;
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_seventh, idOfElementAbove, mRetainedFragment));
            } else if (cnt == 8) {
                final int idOfElementAbove = R.id.fab_sub_seventh;
                // Index 8 is the last one handled, so at most nine actions get views.
                subFabViews.add(initSubFab(fragmentRef, fab, entryAction, R.id.fab_sub_eighth, idOfElementAbove, mRetainedFragment));
            }
        }

        // The list is empty when there are two or fewer actions, because sub buttons are only
        // created from index 1 on with more than two actions.
        fragment.setFabSubViews(subFabViews);
        return activeActions;
    }

	/**
	 * Inflates one sub button and gives it the passed id, so the next sub button can anchor above
	 * it. The button is placed above idOfElementAbove and aligned with the start of fab_more.
	 * Returns null if the fragment is gone.
	 */
	private RelativeLayout initSubFab(final WeakReference<AbstractFabLevelFragment> fragmentRef, RelativeLayout fab, final IButtonAction entryAction, int subFabId, int idOfElementAbove, final RetainedFragment mRetainedFragment) {
        if(fragmentRef == null || fragmentRef.get() == null) {
            return null;
        }

        final AbstractFabLevelFragment fragment = fragmentRef.get();
		final LayoutInflater subInflater = (LayoutInflater) fragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout subFab = (RelativeLayout) subInflater.inflate(R.layout.fabview_sub, null);
		subFab.setId(subFabId);
		RelativeLayout.LayoutParams layoutParamsSubFabSecond = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsSubFabSecond.addRule(RelativeLayout.ABOVE, idOfElementAbove);
		layoutParamsSubFabSecond.addRule(RelativeLayout.ALIGN_START, R.id.fab_more);
		subFab.setLayoutParams(layoutParamsSubFabSecond);
		fab.addView(subFab);
		// Looks the view up again by the id just assigned. The listener and icon are set only when
		// it is found.
		RelativeLayout subActionItem = (RelativeLayout) fab.findViewById(subFabId);
		if(subActionItem != null) {
            // Sub buttons start invisible; nothing in this class makes them visible.
            subActionItem.setVisibility(View.INVISIBLE);
            subActionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the fragment is expanded, it is toggled back through handleFabAnimation
                    // before the action runs.
                    if (fragment.mExpanded)
                        fragment.handleFabAnimation();
                    entryAction.execute(mRetainedFragment);
                }
            });

            int drawableRes = entryAction.getDrawableRes();
            setSubFab(subActionItem,
                    ContextCompat.getDrawable(fragment.getContext(), drawableRes),
                    drawableRes, fragment.getString(entryAction.getStringRes()));
        }

        return subActionItem;
	}

	/**
	 * Sets the label and the icon. The inner image button is made non-clickable so taps reach the
	 * container's listener, and it is tagged with its drawable resource id.
	 */
	@SuppressWarnings("deprecation")
	private void setSubFab(View subActionItem, Drawable iconDrawable, int drawableRes, String labelText) {
		((TextView) subActionItem.findViewById(R.id.fab_sub_tv)).setText(labelText);
		AppCompatImageButton imageButton = (AppCompatImageButton) subActionItem.findViewById(R.id.fab_sub_ib);
		imageButton.setClickable(false);
		imageButton.setImageDrawable(iconDrawable);
		imageButton.setTag(drawableRes);
	}
}
