package de.velnerex.crm.core.cache;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Accessor of a property whose values belong to one entry model. Each model gets its own
 * PropertyCacheContainerParcelable, kept as long as the model itself is.
 */
public class EntryPropertyCacheAccessor<V> extends PropertyCacheAccessor<V> {

   private static final Map<WorkSpaceTableModelParcelable, PropertyCacheContainerParcelable> CONTAINERS =
           Collections.synchronizedMap(new WeakHashMap<WorkSpaceTableModelParcelable, PropertyCacheContainerParcelable>());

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
      PropertyCacheContainerParcelable container;
      synchronized (CONTAINERS) {
         container = CONTAINERS.get(model);
         if (container == null) {
            container = new PropertyCacheContainerParcelable();
            CONTAINERS.put(model, container);
         }
      }
      return (EntryPropertyCache<V>) container.get(this.mPropertyId);
   }
}
