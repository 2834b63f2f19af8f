/*
 * Builds the relation-graph URL of the current entry from the server URL, the connection
 * parameters and the URL-encoded entity and key, and hands it to Utilities.startUrlIntent. Online
 * only.
 */
package de.velnerex.crm.core.level.action;

import android.content.Context;
import android.util.Log;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens the server's interactive relation graph of the current entry in the browser. Offered on
 * tablets only.
 */
public class RelationGraphAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public RelationGraphAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_contact;
    }

    @Override
    public int getStringRes() {
        return R.string.RelationGraphAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        Context context = mEntryActionDelegate.getDelegateContext().getContext();
        AttributeContainerParcelable entry = mEntryActionDelegate.getWorkSpace().mCurrentEntry;
        try {
            // Entity and key are encoded as UTF-8 form values, so a key such as "a b&c" becomes
            // "a+b%26c" and cannot break the query; "relationgraph/" is appended with no
            // separator, so the server URL needs its trailing slash.
            String url = ConnectionSettings.getServerUrl(context) + "relationgraph/?"
                    + ConnectionSettings.buildRelationGraphURLParams(context)
                    + "&entity=" + URLEncoder.encode(entry.entity, "UTF-8")
                    + "&pk=" + URLEncoder.encode(entry.pk, "UTF-8");
            Utilities.startUrlIntent(context, url);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch only logs; no URL is opened and
            // the user sees no message.
            Log.e(RelationGraphAction.class.getName(), "Relation graph URL could not be built!", e);
        }
    }
}
