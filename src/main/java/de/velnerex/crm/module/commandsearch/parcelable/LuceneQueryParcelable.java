/*
 * Carries a search query string and the IDs of the entities it is limited to through a Parcel, and
 * gives the pair a combined hash code.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LuceneQueryParcelable implements Parcelable
{
    public String               query;
    public ArrayList<String>    selectedEntities;

    public LuceneQueryParcelable()
    {
    }

    protected LuceneQueryParcelable(Parcel in)
    {
        // Fields are read in the same order writeToParcel writes them: the query first, then the
        // entity list.
        query = in.readString();

        selectedEntities = new ArrayList<String>();
        in.readList(selectedEntities, LuceneQueryParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(query);
        dest.writeList(selectedEntities);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int hashCode()
    {
        // Adds each entity hash onto the query hash, so entity order does not matter: [a, b] and
        // [b, a] hash the same. Int addition wraps on overflow.
        int hash;

        hash = query.hashCode();
        if (selectedEntities != null && selectedEntities.size() > 0)
        {
            for (String selectedEntity : selectedEntities)
            {
                hash += selectedEntity.hashCode();
            }
        }

        return hash;
    }

    public static final Creator<LuceneQueryParcelable> CREATOR = new Creator<LuceneQueryParcelable>()
    {
        @Override
        public LuceneQueryParcelable createFromParcel(Parcel in)
        {
            return new LuceneQueryParcelable(in);
        }

        @Override
        public LuceneQueryParcelable[] newArray(int size)
        {
            return new LuceneQueryParcelable[size];
        }
    };
}
