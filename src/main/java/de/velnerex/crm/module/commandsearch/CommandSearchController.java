/*
 * Wraps one CommandSearchStrategy chosen by the caller and forwards every call to it unchanged.
 * Code that runs or draws command items goes through the controller, not through the enum
 * constant.
 */
package de.velnerex.crm.module.commandsearch;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;

/**
 * Runs and draws command items through their CommandSearchStrategy.
 */
public class CommandSearchController {

    /**
     * Fixed at construction and used by all four methods; a null strategy fails only on the first
     * call.
     */
    private final CommandSearchStrategy mStrategy;

    public CommandSearchController(CommandSearchStrategy strategy) {
        mStrategy = strategy;
    }

    public void doAction(CommandItemParcelable item, AbstractLevelFragment.RetainedVO retainedVO) {
        mStrategy.doAction(item, retainedVO);
    }

    public Drawable getDrawable(Context context, CommandItemParcelable item) {
        return mStrategy.getDrawable(context, item);
    }

    public Drawable getOverlayDrawable(Context context, CommandItemParcelable item) {
        return mStrategy.getOverlayDrawable(context, item);
    }

    public Drawable getSourceDrawable(Context context, CommandItemParcelable item) {
        return mStrategy.getSourceDrawable(context, item);
    }
}
