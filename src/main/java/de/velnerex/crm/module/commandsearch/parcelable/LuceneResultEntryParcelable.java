/*
 * Plain value object that moves one hit's entity, pk and displayName through a Parcel. The three
 * strings are written in a fixed order and read back in that same order.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One hit of a full-text search: the record's entity, pk and display name.
 */
public class LuceneResultEntryParcelable implements Parcelable
{
    public String entity;
    public String pk;
    public String displayName;

    public LuceneResultEntryParcelable()
    {
    }

    /**
     * Reads entity, pk, displayName in the order writeToParcel writes them. Swapping two reads
     * would silently swap their values.
     */
    protected LuceneResultEntryParcelable(Parcel in)
    {
        entity = in.readString();
        pk = in.readString();
        displayName = in.readString();
    }

    /**
     * Any of the three may be null; writeString records null and readString returns it again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(entity);
        dest.writeString(pk);
        dest.writeString(displayName);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<LuceneResultEntryParcelable> CREATOR = new Creator<LuceneResultEntryParcelable>()
    {
        @Override
        public LuceneResultEntryParcelable createFromParcel(Parcel in)
        {
            return new LuceneResultEntryParcelable(in);
        }

        @Override
        public LuceneResultEntryParcelable[] newArray(int size)
        {
            return new LuceneResultEntryParcelable[size];
        }
    };
}
