package de.velnerex.crm.core.cache;

/**
 * Reads and writes one property (read-only, required, visible, validate) in the property caches.
 * The property id names the cache in PropertyCacheContainerParcelable.
 */
public abstract class PropertyCacheAccessor<V> {

   /**
    * Where the caches of a property are kept: ENTRY keeps one set of caches per entry model.
    */
   public enum CacheType {
      ENTRY
   }

   protected final String mPropertyId;
   protected final CacheType mCacheType;

   protected PropertyCacheAccessor(String propertyId, CacheType cacheType) {
      this.mPropertyId = propertyId;
      this.mCacheType = cacheType;
   }
}
