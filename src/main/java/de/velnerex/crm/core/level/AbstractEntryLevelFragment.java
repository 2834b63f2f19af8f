/*
 * Base fragment for entry lists that picks the floating-action-button strategy from entity
 * metadata. resolveActionStrategy looks up the metadata for the "entityName" argument through the
 * retained fragment and maps its id to a strategy class; unknown ids get the default strategy. The
 * fragment itself is passed to the strategy as its action delegate. The parent's initFabActions
 * calls it before building the buttons, so the chosen strategy decides which actions appear.
 */
package de.velnerex.crm.core.level;

import android.view.View;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.level.action.strategy.ActivityEntryActionStrategy;
import de.velnerex.crm.core.level.action.strategy.ContactPersonEntryActionStrategy;
import de.velnerex.crm.core.level.action.strategy.CustomerEntryActionStrategy;
import de.velnerex.crm.core.level.action.strategy.DefaultEntryActionStrategy;
import de.velnerex.crm.core.level.action.strategy.DocumentEntryActionStrategy;
import de.velnerex.crm.core.level.action.strategy.EmployeeEntryActionStrategy;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;

public abstract class AbstractEntryLevelFragment<T extends DependentContextListViewItem> extends AbstractFabLevelFragment implements EntryActionDelegate<T> {

    @Override
    @SuppressWarnings("unchecked")
    protected void resolveActionStrategy(View view){
        // getArguments() must be set and should hold "entityName"; if there are no arguments at
        // all, the getString call throws NullPointerException.
        final EntityMetaDataParcelable metaData = EntityMetaDataLogicController.resolveEntityMetaData(
                getRetainedVO().mRetainedFragment,
                getArguments().getString("entityName"));
        // With no metadata the field keeps its previous value, which may be null, and
        // initFabActions then builds no buttons.
        if (metaData != null) {
            // the strategies work on attribute containers regardless of T
            final EntryActionDelegate<AttributeContainerParcelable> delegate =
                    (EntryActionDelegate<AttributeContainerParcelable>) (EntryActionDelegate) this;
            // Ids are matched exactly and case-sensitively: "Customer" picks the customer
            // strategy, while "customer" falls through to the default one.
            switch (metaData.id) {
                case "Customer":
                    actionResolverStrategy = new CustomerEntryActionStrategy(delegate);
                    break;
                case "Employee":
                    actionResolverStrategy = new EmployeeEntryActionStrategy(delegate);
                    break;
                case "Activity":
                    actionResolverStrategy = new ActivityEntryActionStrategy(delegate);
                    break;
                case "ContactPerson":
                    actionResolverStrategy = new ContactPersonEntryActionStrategy(delegate);
                    break;
                case "Document":
                    actionResolverStrategy = new DocumentEntryActionStrategy(delegate);
                    break;
                default:
                    actionResolverStrategy = new DefaultEntryActionStrategy(delegate);
                    break;
            }
        }
    }

}
