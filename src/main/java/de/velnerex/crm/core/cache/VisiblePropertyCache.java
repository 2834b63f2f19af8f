package de.velnerex.crm.core.cache;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

public class VisiblePropertyCache extends EntryPropertyCache<Boolean> {
   /**
    * Must equal the "visible" case in PropertyCacheContainerParcelable.
    */
   static final String PROPERTY_ID = "visible";

   /**
    * Every field of a mask is visible until a mask rule hides it.
    */
   protected Boolean determineValue(WorkSpaceTableModelParcelable refEntry, String bindingExpression) {
      return Boolean.TRUE;
   }
}
