/*
 * Carries one attribute value change as an event: the tag of its source, the attribute's metadata,
 * the new value and whether a button produced it. All four fields are final and set once in the
 * constructor.
 */
package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

public class ValueChangeEvent {
	
	private final String mSourceTag;
	private final AttributeMetaDataParcelable mAttributeMetaData;
	private final AbstractAttributeValueParcelable mValue;
	private final boolean mIsButton;
	
	/**
	 * Shortcut for a change that did not come from a button; it delegates with isButton set to
	 * false.
	 */
	public ValueChangeEvent(String sourceTag, AttributeMetaDataParcelable attributeMetaData, AbstractAttributeValueParcelable value) {
	    this(sourceTag, attributeMetaData, value, false);
	}

    public ValueChangeEvent(String sourceTag, AttributeMetaDataParcelable attributeMetaData, AbstractAttributeValueParcelable value, boolean isButton) {
        mSourceTag = sourceTag;
        mAttributeMetaData = attributeMetaData;
        mValue = value;
        mIsButton = isButton;
    }

	public String getSourceTag() {
		return mSourceTag;
	}

	public AttributeMetaDataParcelable getAttributeMetaData() {
		return mAttributeMetaData;
	}

	public AbstractAttributeValueParcelable getValue() {
		return mValue;
	}

    public boolean isButton() {
        return mIsButton;
    }

}
