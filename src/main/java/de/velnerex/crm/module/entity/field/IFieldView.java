/*
 * Contract for attribute field views: create builds the view from attribute metadata, init and
 * dispose attach and detach listeners for a fragment tag, and setValue and setBaseValue hold the
 * current and original values that isChangedFromBaseValue compares. isValid checks a candidate
 * value, optionally against system defaults.
 */
package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.util.List;

public interface IFieldView<T extends AbstractAttributeValueParcelable> {

    void setName(String name);

    String getName();

    void setEditable(boolean status);

    boolean isEditable();

    void init(String fragmentTag);

    void dispose();

    void create(AttributeMetaDataParcelable attributeProperties, WorkSpaceTableModelParcelable workSpaceTableModel, List<String> mFieldsWithRule);

    void setValue(T value, FieldChangeReason changeReason);

    void setBaseValue(T baseValue, FieldChangeReason changeReason);

    T getValue();

    T getBaseValue();

    boolean isChangedFromBaseValue();

    List<String> getFieldsWithRule();

    ValidVO isValid(T value, boolean systemDefaultCheck);

    AttributeMetaDataParcelable getAttributeProperties();
}
