package de.velnerex.crm.core.cache;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

/**
 * Accessor of a property whose values belong to the current entry of a model. The caches live in
 * the model's PropertyCacheContainerParcelable of that entry.
 */
public class EntryPropertyCacheAccessor<V> extends PropertyCacheAccessor<V> {

   public EntryPropertyCacheAccessor(String propertyId, CacheType cacheType) {
      super(propertyId, cacheType);
   }

   /**
    * @return the value put for the field, else the default of the property for it.
    */
   public V get(WorkSpaceTableModelParcelable model, String bindingExpression) {
      return resolveCache(model).get(model, bindingExpression);
   }

   public void put(WorkSpaceTableModelParcelable model, String bindingExpression, V value) {
      resolveCache(model).put(bindingExpression, value);
   }

   @SuppressWarnings("unchecked")
   private EntryPropertyCache<V> resolveCache(WorkSpaceTableModelParcelable model) {
      return (EntryPropertyCache<V>) model.getPropertyCacheContainer().get(this.mPropertyId);
   }
}
