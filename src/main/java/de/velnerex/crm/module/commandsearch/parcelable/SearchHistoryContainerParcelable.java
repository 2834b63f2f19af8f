/*
 * Wraps a list of search history entries so the whole history can travel through a Parcel as one
 * object.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchHistoryContainerParcelable implements Parcelable
{

    public ArrayList<SearchHistoryParcelable> data;

    /**
     * Keeps the given list itself, so later changes to that list show up here.
     */
    public SearchHistoryContainerParcelable(ArrayList<SearchHistoryParcelable> data)
    {
        this.data = data;
    }

    public SearchHistoryContainerParcelable()
    {
    }

    protected SearchHistoryContainerParcelable(Parcel in)
    {
        // Reading always yields a list object, filled with entries rebuilt through this class's
        // loader to match the writeList call in writeToParcel.
        data = new ArrayList<SearchHistoryParcelable>();

        in.readList(data, SearchHistoryContainerParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(data);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<SearchHistoryContainerParcelable> CREATOR = new Creator<SearchHistoryContainerParcelable>()
    {
        @Override
        public SearchHistoryContainerParcelable createFromParcel(Parcel in)
        {
            return new SearchHistoryContainerParcelable(in);
        }

        @Override
        public SearchHistoryContainerParcelable[] newArray(int size)
        {
            return new SearchHistoryContainerParcelable[size];
        }
    };
}
