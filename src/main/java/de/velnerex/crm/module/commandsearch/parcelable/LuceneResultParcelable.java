/*
 * Carries one search result through a Parcel: the search time, a per-entity result count map,
 * result metadata and the result entries. The map is wrapped in a MapInt so it can be written as a
 * Parcelable, and the reader unwraps it again with getDataMap.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapInt;

import java.util.ArrayList;
import java.util.Map;

public class LuceneResultParcelable implements Parcelable
{
    public int                                 searchTime;
    public Map<String, Integer>                resultPerEntity;
    public LuceneResultConfigParcelable        metaData;
    public ArrayList<LuceneResultEntryParcelable> resultEntries;

    public LuceneResultParcelable()
    {
    }

    protected LuceneResultParcelable(Parcel in)
    {
        // The read order must match writeToParcel exactly (int, MapInt, metadata, entry list);
        // reordering either side misreads every later field.
        searchTime = in.readInt();

        resultPerEntity = ((MapInt) in.readParcelable(LuceneResultParcelable.class.getClassLoader())).getDataMap();

        metaData = in.readParcelable(LuceneResultParcelable.class.getClassLoader());

        // Reading always yields a list object, filled with elements rebuilt through this class's
        // class loader.
        resultEntries = new ArrayList<LuceneResultEntryParcelable>();
        in.readList(resultEntries, LuceneResultParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(searchTime);
        dest.writeParcelable(new MapInt(resultPerEntity), flags);
        dest.writeParcelable(metaData, flags);
        dest.writeList(resultEntries);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<LuceneResultParcelable> CREATOR = new Creator<LuceneResultParcelable>()
    {
        @Override
        public LuceneResultParcelable createFromParcel(Parcel in)
        {
            return new LuceneResultParcelable(in);
        }

        @Override
        public LuceneResultParcelable[] newArray(int size)
        {
            return new LuceneResultParcelable[size];
        }
    };
}
