package de.velnerex.crm.core.cache;

import android.os.Parcel;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.util.parcelable.MapStringGenericParcelable;

/**
 * Property values of the fields of one entry, keyed by the field's binding expression (its
 * attribute id). A value not yet set is worked out by {@link #determineValue} and kept.
 * <p/>
 * Parcelling writes the class name before the values, so that a restored cache is again of its
 * own subclass (the subclasses declare no CREATOR of their own).
 */
public abstract class EntryPropertyCache<V> extends PropertyCache<V> {

   public static final Creator<EntryPropertyCache> CREATOR = new Creator<EntryPropertyCache>() {
      public EntryPropertyCache createFromParcel(Parcel in) {
         try {
            EntryPropertyCache cache = (EntryPropertyCache) Class.forName(in.readString()).newInstance();
            // Same layout as PropertyCache writes: a flag byte, then the map only when it is 1.
            cache.mCacheValues = in.readByte() == 1 ? ((MapStringGenericParcelable) in.readParcelable(EntryPropertyCache.class.getClassLoader())).getDataMap() : null;
            return cache;
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }

      public EntryPropertyCache[] newArray(int size) {
         return new EntryPropertyCache[size];
      }
   };

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.getClass().getName());
      super.writeToParcel(dest, flags);
   }

   public V get(WorkSpaceTableModelParcelable refEntry, String bindingExpression) {
      V result = this.mCacheValues.get(bindingExpression);
      if (result == null) {
         result = this.determineValue(refEntry, bindingExpression);
         this.mCacheValues.put(bindingExpression, result);
      }
      return result;
   }

   /**
    * @return the default of the property for the field, from its attribute metadata.
    */
   protected abstract V determineValue(WorkSpaceTableModelParcelable refEntry, String bindingExpression);
}
