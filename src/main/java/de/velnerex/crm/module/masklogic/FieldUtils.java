package de.velnerex.crm.module.masklogic;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Field helper for one workspace table model; every call resolves field names from the model's
 * current entry again.
 */
public class FieldUtils {

    private WorkSpaceTableModelParcelable mWorkSpaceTableModel;

    public FieldUtils(WorkSpaceTableModelParcelable parcelable) {
        mWorkSpaceTableModel = parcelable;
    }

    /**
     *
     * @return Returns all field names in the current context
     */
    public List<String> getAllFieldNames() {
        return getAllFieldNames(false);
    }

    /**
     *
     * @return Returns all field names in the current context with the infoboard fields
     */
    public List<String> getAllFieldNamesWithInfoboard() {
        return getAllFieldNames(true);
    }

    /**
     * Names depend on the current entry's entity, whether it is a quick entry, and the infoboard
     * flag. Without a current entry this returns a new empty list.
     */
    public List<String> getAllFieldNames(boolean infoboard) {
        final AttributeContainerParcelable attributeContainer = mWorkSpaceTableModel.
                mContextWorkSpaceResolver.mCurrentEntry;

        // Returning empty rather than null lets setReadOnly and setRequired skip every field
        // silently.
        if (attributeContainer == null) {
            return new ArrayList<>();
        }

        return AttributeMetaDataLogicController.resolveAttributeNamesFor(
                attributeContainer.entity,
                AttributeContainerLogicController.isQuickEntry(attributeContainer),
                infoboard);
    }

    /**
     * Set the given fields readonly or not. This depends on the current context where the logic
     * controller is instantiated.
     * If the current context not contain a given field, nothing happen.
     *
     * @param isReadOnly True if it readonly, else false
     * @param fieldNameList A list of field names
     */
    public void setReadOnly(boolean isReadOnly, List<String> fieldNameList) {
        // Names outside the current context are ignored without error; a duplicate in
        // fieldNameList just writes the same flag again.
        List<String> fieldNames = getAllFieldNames();
        for (String fieldName: fieldNameList) {
            if (fieldNames.contains(fieldName)) {
                PropertyType.READONLY.put(mWorkSpaceTableModel, fieldName, isReadOnly);
            }
        }
    }

    /**
     * Set the given fields required or not. This depends on the current context where the logic
     * controller is instantiated.
     * If the current context not contain a given field, nothing happen.
     *
     * @param isRequired True if it required, else false
     * @param fieldNameList A list of field names
     */
    public void setRequired(boolean isRequired, List<String> fieldNameList) {
        // Same filtering as setReadOnly: fields outside the current context are skipped.
        List<String> fieldNames = getAllFieldNames();
        for (String fieldName: fieldNameList) {
            if (fieldNames.contains(fieldName)) {
                PropertyType.REQUIRED.put(mWorkSpaceTableModel, fieldName, isRequired);
            }
        }
    }
}
