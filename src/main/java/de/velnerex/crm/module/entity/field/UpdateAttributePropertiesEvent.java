/*
 * Carries a field name, that field's attribute metadata and a fragment tag as one value. The
 * constructor sets all three and the class has only getters, so nothing in it changes them
 * afterwards.
 */
package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

public class UpdateAttributePropertiesEvent {

    private String mFragmentTag;
    private String mFieldName;
    private AttributeMetaDataParcelable mAttributeProperties;

    /**
     * The argument order differs from the field order, because the fragment tag comes last here.
     */
    public UpdateAttributePropertiesEvent(String fieldName, AttributeMetaDataParcelable attributeProperties, String fragmentTag) {
        mFieldName = fieldName;
        mAttributeProperties = attributeProperties;
        mFragmentTag = fragmentTag;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public AttributeMetaDataParcelable getAttributeProperties() {
        return mAttributeProperties;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
