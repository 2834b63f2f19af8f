package de.velnerex.crm.module.circumSearch.command;

import android.location.Location;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchResultContainerParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

/**
 * Command to run a circum search: the records of the search that lie within the radius around the
 * location, each with its coordinates and contact data.
 */
public class ExecuteCircumSearchCommand extends AbstractRestCommand<CircumSearchResultContainerParcelable, String> {

	/**
	 * GET circumsearch/v1/search/{plainkey}?lat=..&lng=..&radius=.. with the radius in km.
	 */
	public ExecuteCircumSearchCommand(Location location, int radius, SearchParcelable search) {
		super("circumsearch/v1/search", RestHttpRequestMethod.GET, CircumSearchResultContainerParcelable.class, "");
		mPathParams.add(search.id);
		mQueryParams.put("lat", String.valueOf(location.getLatitude()));
		mQueryParams.put("lng", String.valueOf(location.getLongitude()));
		mQueryParams.put("radius", String.valueOf(radius));
	}

	@Override
	protected boolean handleResultInUI() {
		if (mResultParcelable != null) {
			DefaultObservable.getInstance().handleCircumSearchResult(mResultParcelable);
		}
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		// The map search needs the server.
		return false;
	}
}
