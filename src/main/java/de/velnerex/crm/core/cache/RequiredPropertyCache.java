/*
 * Decides, per field of an entry, whether it is required. EntryPropertyCache.get calls
 * determineValue only when no value is cached under the binding expression, then keeps the result.
 */
package de.velnerex.crm.core.cache;

import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

public class RequiredPropertyCache extends EntryPropertyCache<Boolean> {
   /**
    * Must equal the "required" case in PropertyCacheContainerParcelable.
    */
   static final String PROPERTY_ID = "required";

   /**
    * A field without metadata is not required.
    */
   protected Boolean determineValue(WorkSpaceTableModelParcelable refEntry, String bindingExpression) {
      AttributeMetaDataParcelable attrMD = AttributeMetaDataLogicController.resolveAttributeMetaData(bindingExpression);
      // A field whose metadata resolves to null gives false; otherwise the metadata's required
      // flag decides. Whether the entry is new does not matter here.
      return attrMD != null && attrMD.required;
   }
}
