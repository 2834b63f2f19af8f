/*
 * Builds a lookup suggestion request for one field and, when offline, computes the same kind of
 * result from local data. The constructor puts the field, the query and the flags into query
 * parameters and sends the current workspace entry as the payload. When offline,
 * executeOfflineRequest reads the field's metadata inside a database transaction. It takes either
 * the field's key range, filtered by the query, or matching favourites, and turns them into select
 * items. handleResultInUI then publishes a LookupEvent with whichever result filled
 * mResultParcelable.
 */
package de.velnerex.crm.module.lookup.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.LookupEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.KeytabSetParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Server side lookup for a specific entity type, using Lucene for search
 * AND client side lookup, using a local database 
 */
public class LookupLuceneCommand extends AbstractRestCommand<LookupResultContainerParcelable, LookupResultContainerParcelable> {

	private final String mFieldName;
	private String mQuery;
	private final boolean mFieldFocusLost;
	
	public LookupLuceneCommand(WorkSpaceParcelable workSpace, final String fieldName, final String query, final boolean fieldFocusLost, final boolean isFavouriteAllowed, final String fragmentTag) {
		super("lookup/v1/suggestions", RestHttpRequestMethod.POST, LookupResultContainerParcelable.class, fragmentTag);
		mQuery = query;
		
		mQueryParams.put("field", fieldName);
		// A null query is sent as an empty string, but mQuery keeps the null for the offline path.
		mQueryParams.put("query", query == null ? "" : query);
		mQueryParams.put("includeValues", String.valueOf(true));
		// The favourite-allowed flag is sent under the picklistBehavior parameter name.
		mQueryParams.put("picklistBehavior", String.valueOf(isFavouriteAllowed));
		mQueryParams.put("fieldFocusLost", String.valueOf(fieldFocusLost));
		// With no workspace, a null entry is passed to createWriteParameter. The entry's status
		// messages are cleared before it becomes the POST payload.
		WorkSpaceWriteParameterParcelable wsWriteParam = WorkSpaceLogicController.createWriteParameter(workSpace, workSpace != null ? workSpace.mCurrentEntry : null);
		WorkSpaceLogicController.clearStatusMessages(wsWriteParam.entry);
		mPayload = wsWriteParam;
		mFieldFocusLost = fieldFocusLost;
		mFieldName = fieldName;
	}

	@Override
	protected boolean handleResultInUI() {
		// An event is published only when a result with a non-null item list exists, so a disposed
		// result publishes nothing. The base handling runs either way.
		if (mResultParcelable != null && mResultParcelable.items != null) {
			final LookupEvent event = new LookupEvent(mFieldName, mResultParcelable, LookupEvent.Kind.LOOKUP_RESULT, mFieldFocusLost, mFragmentTag);
			DefaultObservable.getInstance().handleLookup(event);
		}
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		// The finally block closes this transaction, so metadata and favourites are read under one
		// transaction and it is released even when a resolve call throws.
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openTransaction();
		
		// first check if we have a key range
		ArrayList<KeytabSetParcelable> keyRange = new ArrayList<>();
		List<AttributeContainerParcelable> favourites = new ArrayList<>();
		try {
		AttributeMetaDataParcelable metaData = AttributeMetaDataLogicController.resolveAttributeMetaData(mFieldName);
		EntityMetaDataParcelable entityMetaData = EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, metaData.lookupEntity);
		// A non-empty key range takes precedence. Favourites are fetched only when the field has
		// no key range and its lookup entity has metadata, so at most one of the two lists is
		// filled.
		if (!Utilities.isEmpty(metaData.keyRange)) {
			keyRange = MetaDataLogicController.resolveArrayList(metaData.keyRange, KeytabSetParcelable.class);
		} else if (entityMetaData != null) {
			// Favourites are matched against the query by this database call, so the loop below
			// filters only key range entries.
			favourites = FavoriteLogicController.fetchFavoritesForLuceneDescription(metaData.lookupEntity, mQuery, entityMetaData.luceneFields);
		}
		} finally {
		DatabaseManager.getInstance().closeTransaction(sqLiteDatabase);
		}
		
		/*
		 * Filter the entries of the key range altogether with the lookup query: starts with
		 */
		if (!Utilities.isEmpty(mQuery)) {
			// Walks backwards so that removing index i does not shift entries that have not been
			// checked yet.
			for (int i = keyRange.size()-1; i >= 0; --i) {
				KeytabSetParcelable entry = keyRange.get(i);
				String[] words = entry.description.split("\\W+");
				// An entry stays when its key starts with the query (case-sensitive) or when any
				// word of its description starts with it (case-insensitive). Example: query "ber"
				// keeps key "X7" described "Berlin office" through the word "Berlin", but drops
				// key "BER1" described "Hamburg".
				if (!entry.key.startsWith(mQuery) && !isContainedIn(words, mQuery)) {
					keyRange.remove(i);	
				}
			}
		}
		
		LookupResultContainerParcelable resultContainer = new LookupResultContainerParcelable();
		ArrayList<LookupSelectItemParcelable> items = new ArrayList<>();
		for (KeytabSetParcelable ktse : keyRange) {
			items.add(new LookupSelectItemParcelable(ktse));
		}
		for (AttributeContainerParcelable acp : favourites) {
			// The display name must be set on the container before conversion, because the select
			// item copies it into its lookup value.
			acp.displayName = AttributeContainerLogicController.resolveOfflineAttributeContainerDisplayName(acp.pk);
			items.add(new LookupSelectItemParcelable(acp));
		}
		// add an entry to be able to select the given input (only if the key range has no entries)
		if (keyRange.size() == 0 ) {
			// Added whenever the filtered key range is empty, including when every entry was
			// filtered out, so the typed query itself can be picked. The item has no label, so
			// getDisplay returns an empty string for it.
			AttributeValueLookupVOParcelable voValue = new AttributeValueLookupVOParcelable();
			voValue.value = new LookupVOParcelable("",mQuery,"");
			voValue.writable = true;
			LookupSelectItemParcelable item = new LookupSelectItemParcelable(); 
			item.lookupValue = voValue;
			items.add(item); 
		}
		resultContainer.items = items;
		mResultParcelable = resultContainer;
		// The offline result is stored in mResultParcelable, the field handleResultInUI reads,
		// before the base offline handling runs.
		return super.executeOfflineRequest();
	}
	
	/**
	 * Returns true as soon as one word starts with the query, comparing both in lower case. An
	 * empty array gives false.
	 */
	private boolean isContainedIn(String[] array, String query) {
		for (String s : array) {
			if (s.toLowerCase().startsWith(query.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
