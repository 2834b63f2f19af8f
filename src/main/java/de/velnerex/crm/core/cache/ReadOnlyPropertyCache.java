package de.velnerex.crm.core.cache;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

public class ReadOnlyPropertyCache extends EntryPropertyCache<Boolean> {
   /**
    * Must equal the "readOnly" case in PropertyCacheContainerParcelable.
    */
   static final String PROPERTY_ID = "readOnly";

   /**
    * The default MaskDataInitCommand also puts: read-only as the metadata says for a new or an
    * existing entry. A field without metadata is read-only.
    */
   protected Boolean determineValue(WorkSpaceTableModelParcelable refEntry, String bindingExpression) {
      AttributeMetaDataParcelable attrMD = AttributeMetaDataLogicController.resolveAttributeMetaData(bindingExpression);
      return attrMD == null || attrMD.isReadOnly(AttributeContainerLogicController.isNewEntry(refEntry.mContextWorkSpaceResolver.mCurrentEntry));
   }
}
