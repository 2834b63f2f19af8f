package de.velnerex.crm.module.bpm.parcelable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * The data a BPMN user task shows. Jackson picks the subclass from the "_type" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = OptionPaneTaskParcelable.class, name = "OPTION_PANE")
})
public abstract class AbstractTaskDataParcelable extends AbstractParcelable {

}
