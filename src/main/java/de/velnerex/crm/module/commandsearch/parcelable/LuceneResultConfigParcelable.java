/*
 * Plain value object that carries the query text and topCount across a Parcel. It writes the
 * string first, then the int, and reads them back in that same order.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a full-text search was run: the query text and the most hits returned per entity.
 */
public class LuceneResultConfigParcelable implements Parcelable
{
    public String query;
    /**
     * Left at 0 when built with the no-argument constructor and never set; 0 is parcelled like any
     * other value.
     */
    public int topCount;

    public LuceneResultConfigParcelable()
    {
    }

    /**
     * The read order must match writeToParcel, query then topCount, or the int would be read as
     * part of the string data.
     */
    protected LuceneResultConfigParcelable(Parcel in)
    {
        query = in.readString();
        topCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(query);
        dest.writeInt(topCount);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<LuceneResultConfigParcelable> CREATOR = new Creator<LuceneResultConfigParcelable>()
    {
        @Override
        public LuceneResultConfigParcelable createFromParcel(Parcel in)
        {
            return new LuceneResultConfigParcelable(in);
        }

        @Override
        public LuceneResultConfigParcelable[] newArray(int size)
        {
            return new LuceneResultConfigParcelable[size];
        }
    };
}
