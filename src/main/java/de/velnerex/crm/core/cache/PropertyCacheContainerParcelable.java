/*
 * Holds one PropertyCache per property type name, creates it on the first get through a switch
 * over four known names, and can clear every held cache at once. Serialization follows
 * PropertyCache: a presence byte, then the whole map wrapped in MapParcelable, so the caches
 * travel with their computed values.
 */
package de.velnerex.crm.core.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapParcelable;

import java.util.HashMap;
import java.util.Map;

public class PropertyCacheContainerParcelable implements Parcelable {
   public static final Creator<PropertyCacheContainerParcelable> CREATOR = new Creator<PropertyCacheContainerParcelable>() {
      public PropertyCacheContainerParcelable createFromParcel(Parcel in) {
         return new PropertyCacheContainerParcelable(in);
      }

      public PropertyCacheContainerParcelable[] newArray(int size) {
         return new PropertyCacheContainerParcelable[size];
      }
   };
   /**
    * Keys are property type names, and a value is null when the name matched no switch case.
    */
   private Map<String, PropertyCache> mEntryCache = new HashMap();

   public PropertyCacheContainerParcelable() {
   }

   private PropertyCacheContainerParcelable(Parcel in) {
      this.mEntryCache = in.readByte() == 1 ? ((MapParcelable)in.readParcelable(PropertyCacheContainerParcelable.class.getClassLoader())).getDataMap() : null;
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeByte((byte)(this.mEntryCache != null ? 1 : 0));
      if (this.mEntryCache != null) {
         dest.writeParcelable(new MapParcelable(this.mEntryCache), flags);
      }

   }

   public PropertyCache get(String propertyType) {
      PropertyCache cache = this.mEntryCache.get(propertyType);
      // A stored null is not a hit: the switch runs again and stores null again, so an unknown
      // name is looked up afresh each time.
      return cache != null ? cache : this.createCacheForProperty(propertyType);
   }

   // Unknown property types are cached as null.
   private PropertyCache createCacheForProperty(String propertyType) {
      EntryPropertyCache<Boolean> cache;
      // The case strings are the same as the keys in the PropertyType constants, and any other
      // string falls through to default.
      switch(propertyType) {
      case "validate":
         cache = new ValidatePropertyCache();
         break;
      case "readOnly":
         cache = new ReadOnlyPropertyCache();
         break;
      case "required":
         cache = new RequiredPropertyCache();
         break;
      case "visible":
         cache = new VisiblePropertyCache();
         break;
      default:
         cache = null;
      }

      this.mEntryCache.put(propertyType, cache);
      return cache;
   }

   public void clearAllCaches() {
      // Null entries are skipped because unknown names are stored with a null cache; clearing
      // empties the values but keeps each cache object in the map.
      for (Map.Entry<String, PropertyCache> entry : this.mEntryCache.entrySet()) {
         PropertyCache cache = entry.getValue();
         if (cache != null) {
            cache.clearCache();
         }
      }

   }
}
