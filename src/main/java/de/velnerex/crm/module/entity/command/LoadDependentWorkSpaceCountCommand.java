/*
 * Fetches counts of dependent records per relation for one record and publishes each count. The
 * request POSTs the given query to search/v1/dependent/<entity>/count?pk=<pk>. handleResultInUI
 * walks every entry and relation of the result. Where a relation's result is a map with a count
 * key, it sends a CountResultParcelable to DefaultObservable under the fragment tag and relation
 * name. Relation results of any other shape are skipped.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataEntryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataQueryParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataResultContainerParcelable;
import de.velnerex.crm.module.search.parcelable.RelationResultContainerParcelable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Covers the unchecked cast of a relation result to LinkedHashMap<String, Object>.
 */
@SuppressWarnings("unchecked")
public class LoadDependentWorkSpaceCountCommand extends AbstractRestCommand<DependentDataResultContainerParcelable, String> {

    public LoadDependentWorkSpaceCountCommand(AttributeContainerParcelable pAc, DependentDataQueryParcelable pQuery, String pFragmentTag) {
        super("search/v1/dependent", RestHttpRequestMethod.POST, DependentDataResultContainerParcelable.class, pFragmentTag);

        this.mQueryParams.put("pk", pAc.pk);

        this.mPathParams.add(pAc.entity);
        // The segment after the entity selects the count variant of the dependent search.
        this.mPathParams.add("count");

        // The payload is fixed at construction, whereas LoadDependentOfflineDataCommand builds its
        // own in beforeCommandCall.
        this.mPayload = pQuery;
    }

    @Override
    protected boolean handleResultInUI() {
        if (mResultParcelable != null && mResultParcelable.entries != null && mResultParcelable.entries.size() > 0) {

            final Iterator<DependentDataEntryContainerParcelable> tmpEntries = mResultParcelable.entries.values().iterator();

            while (tmpEntries.hasNext()) {

                final DependentDataEntryContainerParcelable tmpEntry = tmpEntries.next();

                final Iterator<Map.Entry<String, RelationResultContainerParcelable>> tmpRelations = tmpEntry.relations.entrySet().iterator();
                while (tmpRelations.hasNext()) {
                    final Map.Entry<String, RelationResultContainerParcelable> tmpRRC = tmpRelations.next();

                    final String tmpRelationName = tmpRRC.getKey();
                    final RelationResultContainerParcelable tmpData = tmpRRC.getValue();

                    // Results of any other type, including other Map types, are ignored.
                    if (tmpData.result instanceof LinkedHashMap) {
                        final LinkedHashMap<String, Object> tmpMap = (LinkedHashMap<String, Object>) tmpData.result;

                        if (tmpMap.containsKey("count")) {
                            final CountResultParcelable tmpCount = new CountResultParcelable();
                            // The value must be an Integer; a count held as another number type
                            // makes this cast throw.
                            tmpCount.count = (Integer) tmpMap.get("count");
                            tmpCount.moreData = false; //gibt keine Werte unterhalb -> keine paginartion!
                            tmpCount.relation = tmpRelationName;

                            // One notification per relation with a count; relations with the same
                            // name in different entries are each sent.
                            DefaultObservable.getInstance().handleWorkSpaceCount(tmpCount, mFragmentTag, tmpRelationName);
                        }
                    }
                }

            }
        }

        // Superclass handling runs in every case, including a missing or empty result.
        return super.handleResultInUI();
    }
}
