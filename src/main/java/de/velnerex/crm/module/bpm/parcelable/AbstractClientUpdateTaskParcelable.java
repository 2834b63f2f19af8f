package de.velnerex.crm.module.bpm.parcelable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * A client update the server hands to the app with the task list or an infoboard message: open a
 * task list, open entries, create an entry, run a search or refresh entries. Jackson picks the
 * subclass from the "_type" property, and writes it from the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = OpenTaskListClientUpdateTaskParcelable.class, name = "OPEN_TASK_LIST"),
		@JsonSubTypes.Type(value = OpenEntityClientUpdateTaskParcelable.class, name = "OPEN_ENTITY"),
		@JsonSubTypes.Type(value = NewEntityClientUpdateTaskParcelable.class, name = "NEW_ENTITY"),
		@JsonSubTypes.Type(value = ExecuteSearchClientUpdateTaskParcelable.class, name = "EXECUTE_SEARCH"),
		@JsonSubTypes.Type(value = RefreshEntityClientUpdateTaskParcelable.class, name = "REFRESH_ENTITY")
})
public abstract class AbstractClientUpdateTaskParcelable extends AbstractParcelable {

}
