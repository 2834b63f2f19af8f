/*
 * Runs a workspace search for a link by POSTing a link query to the workspace search endpoint,
 * asking for result fields as display names. Offline, it reads a stored workspace whose ID is the
 * given workspace id, when one was given. If the server answers with the cost-intensive status,
 * the command builds a new command chain from a VerifyUseCostCommand and itself. Any other error
 * is left to the superclass.
 */
package de.velnerex.crm.module.search.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.SearchByLinkQueryParcelable;
import de.velnerex.crm.module.search.parcelable.SearchByPlainkeyQueryParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

public class ExecuteSearchByLinkCommand extends AbstractWorkSpaceCommand {

    public ExecuteSearchByLinkCommand(String link, String workSpaceId, boolean mNeedPush, String fragmentTag) {
        super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, workSpaceId, mNeedPush, fragmentTag);

        SearchByLinkQueryParcelable query = new SearchByLinkQueryParcelable(link);
        mConfig = new ResultConfigParcelable();
        // Display names of the results come from their result fields.
        mConfig.displayNameType = ResultConfigParcelable.FieldConfigType.RESULT_FIELDS;
        mPayload = new QueryContainerParcelable(mConfig, query);
    }

    @Override
    public boolean executeOfflineRequest() {
        // With no workspace id, nothing is read here and the result stays as it was before the
        // superclass's offline handling runs.
        if (mSelfWorkSpaceId != null)
            mResultParcelable = DatabaseManager.getInstance().readSingleEntry(WorkSpaceParcelable.class,
                    new Predicate(new Condition("ID", mSelfWorkSpaceId)));
        return super.executeOfflineRequest();
    }

    @Override
    public void handleErrorInUI() {
        // A cost-intensive answer is not treated as a plain error. The command chain built here
        // puts a cost check in front of this same command.
        if (mResponseCode == RestStatus.COST_INTENSIVE.getStatusCode()) {
            ((SearchByPlainkeyQueryParcelable) ((QueryContainerParcelable) mPayload).query).ignoreUseCost = true;

            mRetainedFragment.getCommandLogicController().createCommandChain(mRetainedFragment,
                    new VerifyUseCostCommand(mRetainedFragment.getTargetFragment().getActivity(), mFragmentTag), this);
        } else {
            super.handleErrorInUI();
        }
    }

}
