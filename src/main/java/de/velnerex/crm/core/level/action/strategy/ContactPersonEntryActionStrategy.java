/*
 * Extends the default detail-screen buttons for contact persons. On tablets it adds a relation
 * graph action. It also adds a groupware add or remove action, chosen by asking the server whether
 * the current entry already exists there. The default actions stay first, so a leading save action
 * remains at index 0 for the button layout.
 */
package de.velnerex.crm.core.level.action.strategy;

import android.content.Context;
import android.util.Log;

import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.action.AddToGroupwareAction;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.RelationGraphAction;
import de.velnerex.crm.core.level.action.RemoveFromGroupwareAction;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ContactPersonEntryActionStrategy extends DefaultEntryActionStrategy {

    public ContactPersonEntryActionStrategy(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        super(delegate);
    }

    @Override
    public List<IButtonAction> resolveLevelFragmentFABs(boolean offlineMode) {
        List<IButtonAction> entryActions = super.resolveLevelFragmentFABs(offlineMode);

        RelationGraphAction relationGraphAction = new RelationGraphAction(mDelegate);
        // Added only on tablets, and in offline mode only if the action reports itself available
        // offline.
        if((!offlineMode || relationGraphAction.isAvailableOffline()) && Utilities.isTablet(mDelegate.getDelegateContext().getContext())) {
            entryActions.add(relationGraphAction);
        }

        // The groupware check needs the stored config flag, a current entry and a reachable
        // server; without all three, neither groupware action is added.
        if(PersistenceLogicController.getBoolean(mDelegate.getDelegateContext().getContext(), "groupwareConfigExists", false)
                && mDelegate.getWorkSpace() != null && mDelegate.getWorkSpace().mCurrentEntry != null
                && Utilities.isReachable(mDelegate.getDelegateContext().getActivity())) {
            if(checkExistsInGroupware(mDelegate.getDelegateContext().getContext(), mDelegate.getWorkSpace().mCurrentEntry.pk)) {
                entryActions.add(new RemoveFromGroupwareAction(mDelegate));
            } else {
                entryActions.add(new AddToGroupwareAction(mDelegate));
            }
        }

        return entryActions;
    }

    /**
     * Makes a blocking HTTPS request on the calling thread, with the pk URL-encoded. The body is
     * parsed with Boolean.valueOf, so only "true" in any letter case yields true. A null body or
     * an IOException leaves false, which makes the caller offer AddToGroupwareAction. The
     * connection is disconnected in finally whenever it was created.
     */
    private boolean checkExistsInGroupware(Context context, String pk) {
        HttpsURLConnection urlConnection = null;

		boolean result = false;
        try {
            urlConnection = ConnectionSettings.createSynchronousCall(ConnectionSettings.getMobileServerUrl(context) + "groupware/v1/check/exist?pk=" + URLEncoder.encode(pk, "UTF-8"), context);

            urlConnection.connect();
            String json = RestUtilities.convertStream(urlConnection, urlConnection.getInputStream());

            if(json != null) {
                result = Boolean.valueOf(json);
            }
        } catch (IOException e) {
			Log.e(ContactPersonEntryActionStrategy.class.getName(), e.getMessage(), e);
		} finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

		return result;
    }
}
