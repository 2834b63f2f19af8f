/*
 * Acts only in the UI step, where an explicit intent built from the stored context and class
 * starts the activity; the base class's result is returned.
 */
package de.velnerex.crm.module.view.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.velnerex.crm.core.command.AbstractCommand;

/**
 * Starts an activity of the given class from the given context.
 */
public class OpenActivityCommand<T extends Activity> extends AbstractCommand {

    private final Context mStartContext;
    private final Class<T> mActivityClass;

    public OpenActivityCommand(Context context, Class<T> activityClass) {
        mStartContext = context;
        mActivityClass = activityClass;
    }

    @Override
    protected boolean handleResultInUI() {
        // The intent carries no extras or flags.
        mStartContext.startActivity(new Intent(mStartContext, mActivityClass));
        return super.handleResultInUI();
    }
}
