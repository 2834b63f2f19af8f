/*
 * Runs a search named by a plain key, with optional parameter values, against the workspace search
 * endpoint. The display name type falls back to list fields when none is given, and display names
 * are resolved from the workspace search. Offline, it loads a stored workspace by its id when one
 * was given. On a cost-intensive response the query is flagged to ignore use cost. A new chain
 * then runs a VerifyUseCostCommand together with this command, so the repeated request skips the
 * cost check. Other errors are handled by the superclass.
 */
package de.velnerex.crm.module.search.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.SearchByPlainkeyQueryParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;

public class ExecuteSearchCommand extends AbstractWorkSpaceCommand {

    public ExecuteSearchCommand(String plainKey, String workSpaceId, boolean ignoreUseCost, boolean mNeedPush, String fragmentTag,
                                ResultConfigParcelable.FieldConfigType entityDisplayNameEntityConfigType, ArrayList<AbstractAttributeValueParcelable> parameters) {
        super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, workSpaceId, mNeedPush, fragmentTag);

        SearchByPlainkeyQueryParcelable query = new SearchByPlainkeyQueryParcelable(plainKey);
        // Callers that already confirmed the cost can pass true here, so the first request skips
        // the cost check.
        query.ignoreUseCost = ignoreUseCost;
        query.parameters = parameters;
        mConfig = new ResultConfigParcelable();
        // A null type selects list fields. Any other value is used as given.
        mConfig.displayNameType = entityDisplayNameEntityConfigType == null ? ResultConfigParcelable.FieldConfigType.LIST_FIELDS : entityDisplayNameEntityConfigType;
        mConfig.resolveDisplayNameFromWorkspaceSearch = true;
        mPayload = new QueryContainerParcelable(mConfig, query);
    }

    @Override
    public boolean executeOfflineRequest() {
        // Only a known workspace id leads to an offline read. Without one, the result is left for
        // the superclass.
        if (mSelfWorkSpaceId != null)
            mResultParcelable = DatabaseManager.getInstance().readSingleEntry(WorkSpaceParcelable.class,
                    new Predicate(new Condition("ID", mSelfWorkSpaceId)));
        return super.executeOfflineRequest();
    }

    @Override
    public void handleErrorInUI() {
        // The flag is set on the existing payload before the chain is built, so the rerun of this
        // command sends ignoreUseCost as true.
        if (mResponseCode == RestStatus.COST_INTENSIVE.getStatusCode()) {
            ((SearchByPlainkeyQueryParcelable) ((QueryContainerParcelable) mPayload).query).ignoreUseCost = true;

            mRetainedFragment.getCommandLogicController().createCommandChain(mRetainedFragment,
                    new VerifyUseCostCommand(mRetainedFragment.getTargetFragment().getActivity(), mFragmentTag), this);
        } else {
            super.handleErrorInUI();
        }
    }
}
