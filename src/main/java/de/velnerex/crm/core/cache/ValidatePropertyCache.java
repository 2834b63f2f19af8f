/*
 * Computes an entry's validate property as a Boolean taken from the attribute metadata that the
 * binding expression resolves to.
 */
package de.velnerex.crm.core.cache;

import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

public class ValidatePropertyCache extends EntryPropertyCache<Boolean> {
   static final String PROPERTY_ID = "validate";

   /**
    * refEntry is not used; when no metadata resolves for the expression the attribute counts as
    * valid, otherwise its valid flag decides.
    */
   protected Boolean determineValue(WorkSpaceTableModelParcelable refEntry, String bindingExpression) {
      AttributeMetaDataParcelable attrMD = AttributeMetaDataLogicController.resolveAttributeMetaData(bindingExpression);
      return attrMD == null ? Boolean.valueOf(true) : Boolean.valueOf(attrMD.valid);
   }
}
