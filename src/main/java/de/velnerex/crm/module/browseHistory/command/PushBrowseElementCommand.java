/*
 * Sends one browse element, built from an attribute container, to the server with a PUT. Once the
 * result is handled, it chains a background LoadBrowseHistoryPksCommand so the local history is
 * reloaded without a progress indicator.
 */
package de.velnerex.crm.module.browseHistory.command;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.browseHistory.parcelable.BrowseElementParcelable;
import de.velnerex.crm.module.browseHistory.parcelable.BrowseElementsParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

public class PushBrowseElementCommand extends AbstractRestCommand<BrowseElementsParcelable, String> {


    public PushBrowseElementCommand(AttributeContainerParcelable ac) {
        super("browsehistory/v1/history", RestHttpRequestMethod.PUT, BrowseElementsParcelable.class, "");
        // The request body is a BrowseElementParcelable made from ac.
        mPayload = new BrowseElementParcelable(ac);
    }


    @Override
    protected boolean handleResultInUI() {

        CommandLogicController.getINSTANCE()
                              .createCommandChain(mRetainedFragment, new LoadBrowseHistoryPksCommand(true));

        return super.handleResultInUI();
    }

}
