/*
 * Fetches the server's browse history with a GET and rebuilds the local browse history from it.
 * When the device is reachable, handleResultInUI groups the returned primary keys by entity,
 * empties the local history workspace, builds an entity-entries container and chains a
 * LoadEntityEntriesContainerCommand to load the entries. The background flag, set by the boolean
 * constructor, suppresses the progress indicator and is passed inverted to the container. It also
 * makes errors report a failed login.
 */
package de.velnerex.crm.module.browseHistory.command;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.EntityLogicController;
import de.velnerex.crm.module.browseHistory.BrowseHistoryLogicController;
import de.velnerex.crm.module.browseHistory.parcelable.BrowseElementParcelable;
import de.velnerex.crm.module.browseHistory.parcelable.BrowseElementsParcelable;
import de.velnerex.crm.module.entity.command.LoadEntityEntriesContainerCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.EntityEntriesContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.LoginStatus;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class LoadBrowseHistoryPksCommand extends AbstractRestCommand<BrowseElementsParcelable, String> {


    private WorkSpaceParcelable mWorkSpace;
    private boolean             mBackground;


    public LoadBrowseHistoryPksCommand(boolean background) {
        // Delegating to the workspace constructor with null leaves mWorkSpace null for background
        // loads.
        this(null);
        mBackground = background;
    }


    public LoadBrowseHistoryPksCommand(WorkSpaceParcelable workspace) {
        super("browsehistory/v1/history", RestHttpRequestMethod.GET, BrowseElementsParcelable.class, "");
        mWorkSpace = workspace;
    }


    @Override
    protected boolean handleResultInUI() {
        if (Utilities.isReachable(mContext)) {
            LinkedList<String> pks = new LinkedList<>();
            //first we split the browse history pks for the entities
            Map<String, ArrayList<String>> browseMap = null;
            if (mResultParcelable != null) {
                browseMap = new HashMap<>();
                for (BrowseElementParcelable bep : mResultParcelable.elements) {
                    if (browseMap.containsKey(bep.entity)) {
                        ArrayList<String> mapEntityPks = browseMap.get(bep.entity);
                        if (mapEntityPks != null) {
                            mapEntityPks.add(bep.pk);
                        }
                    } else {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(bep.pk);
                        browseMap.put(bep.entity, list);
                    }
                    pks.add(bep.pk);
                }
            }
//now we clean up the local browse history workspace
            WorkSpaceParcelable currentBrowseHistoryWorkspace = BrowseHistoryLogicController.cleanUpLocalBrowseHistoryWorkSpace(mContext, pks);
            EntityEntriesContainerParcelable containerParcelable = EntityLogicController.createEntityEntriesContainer(mContext, browseMap,
                    currentBrowseHistoryWorkspace, !mBackground);
            containerParcelable.setBrowseElementsParcelable(mResultParcelable);
            ArrayList commandList = new ArrayList<>();
            // The history workspace is resolved again after cleanup and passed, together with
            // mWorkSpace, to the chained command.
            commandList.add(new LoadEntityEntriesContainerCommand(containerParcelable, mWorkSpace, BrowseHistoryLogicController.resolveBrowseHistoryWorkSpace()));
            CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, commandList);
        }

        return super.handleResultInUI();
    }


    @Override
    public void handleErrorInUI() {
        if (mBackground) {
            // A failed background load is reported to the observers as a failed login.
            DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
        }
        super.handleErrorInUI();
    }


    @Override
    protected boolean shouldShowProgressIndicator() {
        // Background loads never show the indicator; otherwise the superclass decides.
        return !mBackground && super.shouldShowProgressIndicator();
    }
}
