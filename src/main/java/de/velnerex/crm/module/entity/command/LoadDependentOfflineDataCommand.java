/*
 * Resolves linked lookup fields of one record from its dependent data. The constructor collects
 * the entity's linked-lookup attribute metadata and targets search/v1/dependent/<entity>?pk=<pk>;
 * beforeCommandCall turns that metadata into the POST payload. When a result arrives,
 * handleResultInUI fires a RESOLVE_LINKED_ENTITY event for each attribute whose lookup relation
 * matches a returned relation. writeToOfflineStorage persists that result as an offline workspace.
 * Offline, executeOfflineRequest fires the same event for lookup values whose key finds a stored
 * favorite.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.LookupEvent;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataEntryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataResultContainerParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LoadDependentOfflineDataCommand extends AbstractRestCommand<DependentDataResultContainerParcelable, String> {

    private AttributeContainerParcelable mAc;
    private ArrayList<AttributeMetaDataParcelable> mAmdList;

    public LoadDependentOfflineDataCommand(AttributeContainerParcelable pAc, String pFragmentTag) {
        super("search/v1/dependent", RestHttpRequestMethod.POST, DependentDataResultContainerParcelable.class, pFragmentTag);
        // Resolved once here and used twice: to build the payload and to match returned relations
        // to attributes.
        mAmdList = AttributeMetaDataLogicController.resolveLinkedLookupAttributeMetaData(pAc.entity);
        mAc = pAc;
        mQueryParams.put("pk", mAc.pk);

        mPathParams.add(mAc.entity);
    }

    @Override
    public void beforeCommandCall() {
        // The payload is built at call time from the metadata list resolved in the constructor.
        mPayload = AttributeMetaDataLogicController.createDependentRelationsData(mAmdList);
    }

    @Override
    protected void writeToOfflineStorage(String pResultParcelable) {
        // Persists the parsed result held in mResultParcelable; the raw string argument is not
        // used.
        WorkSpaceLogicController.persistOfflineWorkSpace(mResultParcelable);
    }


    @Override
    public boolean executeOfflineRequest() {
        final Iterator<Map.Entry<String, AbstractAttributeValueParcelable>> tmpValues = mAc.values.entrySet().iterator();

        while (tmpValues.hasNext()) {
            final Map.Entry<String, AbstractAttributeValueParcelable> entry = tmpValues.next();

            final AbstractAttributeValueParcelable tmpAVP = entry.getValue();

            // Values of other types and lookups with a null value are skipped.
            if (tmpAVP instanceof AttributeValueLookupVOParcelable && tmpAVP.value != null) {
                // Only lookups whose key returns a favorite fire an event, keyed by the value's
                // map key rather than by attribute metadata id.
                if (FavoriteLogicController.fetchFavoriteByPk(((AttributeValueLookupVOParcelable) tmpAVP).getPk()) != null) {
                    final LookupEvent tmpEvent = new LookupEvent(entry.getKey(), LookupEvent.Kind.RESOLVE_LINKED_ENTITY, false, mFragmentTag);
                    DefaultObservable.getInstance().handleLinkedLookupWorkSpace(tmpEvent);
                }
            }
        }

        return super.executeOfflineRequest();
    }

    @Override
    protected boolean handleResultInUI() {
        // A missing or empty result fires no events but still reaches the superclass handling.
        if (mResultParcelable != null && mResultParcelable.entries != null && mResultParcelable.entries.size() > 0) {

            final Iterator<DependentDataEntryContainerParcelable> tmpEntries = mResultParcelable.entries.values().iterator();

            while (tmpEntries.hasNext()) {

                final DependentDataEntryContainerParcelable tmpEntry = tmpEntries.next();

                final Iterator<String> tmpRelations = tmpEntry.relations.keySet().iterator();
                while (tmpRelations.hasNext()) {
                    final String tmpTechName = tmpRelations.next();

                    for (AttributeMetaDataParcelable amd : mAmdList) {

                        // Every attribute whose lookup relation contains the returned name gets an
                        // event, so one relation can fire several events and an attribute matched
                        // by two relations gets two.
                        if (amd.lookupRelation.contains(tmpTechName)) {

                            final LookupEvent tmpEvent = new LookupEvent(amd.id, LookupEvent.Kind.RESOLVE_LINKED_ENTITY, false, mFragmentTag);
                            DefaultObservable.getInstance().handleLinkedLookupWorkSpace(tmpEvent);
                        }
                    }
                }
            }
        }

        return super.handleResultInUI();
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        return false;
    }
}
