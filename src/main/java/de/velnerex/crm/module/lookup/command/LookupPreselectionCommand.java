/*
 * Builds the preselection lookup for a field and computes an offline equivalent. The constructor
 * sends the field name and the current workspace entry, with no query. When offline,
 * executeOfflineRequest reads the field's metadata inside a database transaction. It returns
 * either the whole key range or the lookup entity's favourites followed by its browse history,
 * converted to select items. handleResultInUI publishes them as a LookupEvent.
 */
package de.velnerex.crm.module.lookup.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.browseHistory.BrowseHistoryLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.LookupEvent;
import de.velnerex.crm.module.entity.field.vo.KeytabSetParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

public class LookupPreselectionCommand extends AbstractRestCommand<LookupResultContainerParcelable, LookupResultContainerParcelable> {

	/**
	 * Names the field both in the request and in the published event.
	 */
	private final String mFieldName;
	
	public LookupPreselectionCommand(WorkSpaceParcelable workSpace, String fieldName, final String fragmentTag) {
		super("lookup/v1/preselection", RestHttpRequestMethod.POST, LookupResultContainerParcelable.class, fragmentTag);
		mQueryParams.put("field", fieldName);
		mQueryParams.put("includeValues", String.valueOf(true));
		mFieldName = fieldName;
		WorkSpaceWriteParameterParcelable wsWriteParam = WorkSpaceLogicController.createWriteParameter(workSpace, workSpace != null ? workSpace.mCurrentEntry : null);
		// The entry's status messages are cleared before it becomes the POST payload. A null
		// workspace gives a null entry.
		WorkSpaceLogicController.clearStatusMessages(wsWriteParam.entry);
		mPayload = wsWriteParam;
	}

	@Override
	protected boolean handleResultInUI() {
		if (mResultParcelable != null && mResultParcelable.items != null) {
			// The focus-lost flag is always false here, and the event is only published when the
			// result has a non-null item list.
			final LookupEvent event = new LookupEvent(mFieldName, mResultParcelable, LookupEvent.Kind.LOOKUP_RESULT, false, mFragmentTag);
			DefaultObservable.getInstance().handleLookup(event);
		}
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		// The finally block closes the transaction even if metadata resolution throws.
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openTransaction();
		
		// first check if we have a key range
		ArrayList<KeytabSetParcelable> keyRange = new ArrayList<>();
		ArrayList<AttributeContainerParcelable> favourites = new ArrayList<>();
		try {
		AttributeMetaDataParcelable metaData = AttributeMetaDataLogicController.resolveAttributeMetaData(mFieldName);
		// With a key range, all its entries are returned unfiltered, and no favourites or history
		// are read.
		if (!Utilities.isEmpty(metaData.keyRange)) {
			keyRange = MetaDataLogicController.resolveArrayList(metaData.keyRange, KeytabSetParcelable.class);
		} else {
			// No entity metadata check or query filter applies here, and no free-text item is
			// added. History entries are appended after the favourites, and addAll keeps
			// duplicates, so a record found in both lists appears twice.
			favourites = FavoriteLogicController.fetchFavoritesForEntity(metaData.lookupEntity);
			// get all browse history to the entity
			favourites.addAll(BrowseHistoryLogicController.fetchBrowseHistoryForEntity(metaData.lookupEntity));
		}
		} finally {
		DatabaseManager.getInstance().closeTransaction(sqLiteDatabase);
		}
		LookupResultContainerParcelable resultContainer = new LookupResultContainerParcelable();
		ArrayList<LookupSelectItemParcelable> items = new ArrayList<>();
		for (KeytabSetParcelable ktse : keyRange) {
			items.add(new LookupSelectItemParcelable(ktse));
		}
		for (AttributeContainerParcelable acp : favourites) {
			// The display name is resolved before conversion because the select item copies it
			// into its lookup value.
			acp.displayName = AttributeContainerLogicController.resolveOfflineAttributeContainerDisplayName(acp.pk);
			items.add(new LookupSelectItemParcelable(acp));			
		}
		resultContainer.items = items;
		mResultParcelable = resultContainer;
		// The result is stored in mResultParcelable before the base offline handling runs.
		return super.executeOfflineRequest();
	}

}
