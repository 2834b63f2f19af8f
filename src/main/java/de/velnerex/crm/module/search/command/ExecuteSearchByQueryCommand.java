/*
 * Runs a Lucene-style search over a named search index against the workspace search endpoint,
 * asking for id fields as display names. Offline, it loads a stored workspace whose ID is the
 * given workspace id, when one was given. When the server reports the cost-intensive status,
 * useCost is switched off in the query's execution config. A new chain then runs a
 * VerifyUseCostCommand together with this command, so the repeated request carries the changed
 * setting. Other errors go to the superclass.
 */
package de.velnerex.crm.module.search.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.search.parcelable.LuceneSearchQueryParcelable;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.Map;

public class ExecuteSearchByQueryCommand extends AbstractWorkSpaceCommand {

    public ExecuteSearchByQueryCommand(String query, String searchIndex, String workSpaceId, boolean mNeedPush, String fragmentTag) {
        super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, workSpaceId, mNeedPush, fragmentTag);

        LuceneSearchQueryParcelable queryParameter = new LuceneSearchQueryParcelable(query, searchIndex);
        mConfig = new ResultConfigParcelable();
        // Results of this query are named by their id fields.
        mConfig.displayNameType = ResultConfigParcelable.FieldConfigType.ID_FIELDS;
        mPayload = new QueryContainerParcelable(mConfig, queryParameter);
    }

    @Override
    public boolean executeOfflineRequest() {
        // The offline workspace is looked up only when a workspace id exists. Otherwise the
        // superclass sees the result unchanged.
        if (mSelfWorkSpaceId != null)
            mResultParcelable = DatabaseManager.getInstance().readSingleEntry(WorkSpaceParcelable.class,
                    new Predicate(new Condition("ID", mSelfWorkSpaceId)));
        return super.executeOfflineRequest();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleErrorInUI() {
        if (mResponseCode == RestStatus.COST_INTENSIVE.getStatusCode()) {
            // A Lucene query carries its cost check in the execution config of its search.
            ((Map<String, Object>) ((LuceneSearchQueryParcelable) ((QueryContainerParcelable) mPayload).query).search.get("executionConfig")).put("useCost", false);

            // The payload has already been changed above, so when the chain runs this command
            // again it sends useCost as false.
            mRetainedFragment.getCommandLogicController().createCommandChain(mRetainedFragment,
                    new VerifyUseCostCommand(mRetainedFragment.getTargetFragment().getActivity(), mFragmentTag), this);
        } else {
            super.handleErrorInUI();
        }
    }

}
