/*
 * Leaves the login screen for CursorMainActivity when the UI result is handled. It acts only if
 * the target fragment is a LoginFragment and its activity is a LoginActivity. The new intent takes
 * over the extras, action and data of the intent that opened the login activity, and adds whether
 * the app is offline.
 */
package de.velnerex.crm.module.session.command;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.module.session.LoginFragment;

public class ProceedToCockpitCommand extends AbstractCommand
{
    public ProceedToCockpitCommand() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean handleResultInUI()
    {
        // Resolves to null when there is no retained or target fragment; the instanceof checks
        // below then fail and no activity is started.
        final FragmentActivity activity = mRetainedFragment != null && mRetainedFragment.getTargetFragment() != null
                ? mRetainedFragment.getTargetFragment().getActivity() : null;

        if (mRetainedFragment != null) {
            if (mRetainedFragment.getTargetFragment() instanceof LoginFragment
                    && activity instanceof  LoginActivity) {

                Intent intent = new Intent(activity, CursorMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running CursorMainActivity and drops the
                // activities above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(activity.getIntent());
                intent.setAction(activity.getIntent().getAction());
                intent.setData(activity.getIntent().getData());
                // True when the server was not reachable, so the main screen opens in offline
                // mode.
                intent.putExtra("isOfflineModeEnabled", !mReachable);

                activity.startActivity(intent);
            }
        }

        return super.handleResultInUI();
    }
}
