/*
 * Memoizes values by string identifier: get returns a stored value or asks determineValue, which a
 * subclass must override because the base version throws, and keeps the result; put,
 * clearCacheEntry and clearCache edit the map directly. The map survives a Parcel round trip as a
 * presence byte followed by the wrapped map.
 */
package de.velnerex.crm.core.cache;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapStringGenericParcelable;

import java.util.HashMap;
import java.util.Map;

public class PropertyCache<V> implements Parcelable {
   public static final Creator<PropertyCache> CREATOR = new Creator<PropertyCache>() {
      public PropertyCache createFromParcel(Parcel in) {
         return new PropertyCache(in);
      }

      public PropertyCache[] newArray(int size) {
         return new PropertyCache[size];
      }
   };
   /**
    * A null value counts as missing, so get recomputes it on every call.
    */
   Map<String, V> mCacheValues = new HashMap();

   PropertyCache() {
   }

   /**
    * Reads in the same order writeToParcel writes: a byte of 1 means a wrapped map follows, and
    * any other byte leaves the map null.
    */
   private PropertyCache(Parcel in) {
      this.mCacheValues = in.readByte() == 1 ? ((MapStringGenericParcelable)in.readParcelable(PropertyCache.class.getClassLoader())).getDataMap() : null;
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeByte((byte)(this.mCacheValues != null ? 1 : 0));
      if (this.mCacheValues != null) {
         dest.writeParcelable(new MapStringGenericParcelable(this.mCacheValues), flags);
      }

   }

   /**
    * Example: the first get("x") calls determineValue("x") and stores the result, and a second
    * get("x") returns it without recomputing.
    */
   public V get(String identifier) {
      V result = this.mCacheValues.get(identifier);
      if (result != null) {
         return result;
      } else {
         result = this.determineValue(identifier);
         this.mCacheValues.put(identifier, result);
         return result;
      }
   }

   public void put(String identifier, V value) {
      this.mCacheValues.put(identifier, value);
   }

   public void clearCache() {
      this.mCacheValues.clear();
   }

   protected V determineValue(String identifier) {
      throw new UnsupportedOperationException("determineValue() must be overridden by subClass!");
   }

   public void clearCacheEntry(String identifier) {
      this.mCacheValues.remove(identifier);
   }
}
