/*
 * Declares shared accessor constants for four Boolean entry properties, each keyed by one of the
 * names that PropertyCacheContainerParcelable's switch recognizes, all with the ENTRY cache type.
 */
package de.velnerex.crm.core.cache;

public class PropertyType<S extends PropertyCache> {
   public static final EntryPropertyCacheAccessor<Boolean> READONLY = new EntryPropertyCacheAccessor("readOnly", PropertyCacheAccessor.CacheType.ENTRY);
   public static final EntryPropertyCacheAccessor<Boolean> REQUIRED = new EntryPropertyCacheAccessor("required", PropertyCacheAccessor.CacheType.ENTRY);
   public static final EntryPropertyCacheAccessor<Boolean> VISIBLE = new EntryPropertyCacheAccessor("visible", PropertyCacheAccessor.CacheType.ENTRY);
   public static final EntryPropertyCacheAccessor<Boolean> VALIDATE = new EntryPropertyCacheAccessor("validate", PropertyCacheAccessor.CacheType.ENTRY);
   /**
    * Set only by the private constructor, and getStrategy returns it unchanged.
    */
   private S strategy;

   private PropertyType(S strategy) {
      this.strategy = strategy;
   }

   public S getStrategy() {
      return this.strategy;
   }
}
