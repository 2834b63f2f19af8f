/*
 * Stores one search history entry: an entity name, a type string, the query it ran and a
 * forceDelete flag, parcelled field by field in a fixed order. toString turns the query's selected
 * entity IDs into a comma-separated list of display names.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;

public class SearchHistoryParcelable implements Parcelable
{
    public String entityName;
    public String type;
    public LuceneQueryParcelable data;
    public boolean forceDelete;

    public SearchHistoryParcelable(String entityName, String type, LuceneQueryParcelable data, boolean forceDelete)
    {
        this.entityName   = entityName;
        this.type         = type;
        this.data         = data;
        this.forceDelete  = forceDelete;
    }

    public SearchHistoryParcelable()
    {
    }

    protected SearchHistoryParcelable(Parcel in)
    {
        entityName = in.readString();
        type = in.readString();
        data = in.readParcelable(SearchHistoryParcelable.class.getClassLoader());
        // The boolean travels as a byte, 1 for true and 0 for false; any value other than 1 reads
        // back as false.
        forceDelete = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(entityName);
        dest.writeString(type);
        dest.writeParcelable(data, flags);
        dest.writeByte((byte) (forceDelete ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<SearchHistoryParcelable> CREATOR = new Creator<SearchHistoryParcelable>()
    {
        @Override
        public SearchHistoryParcelable createFromParcel(Parcel in)
        {
            return new SearchHistoryParcelable(in);
        }

        @Override
        public SearchHistoryParcelable[] newArray(int size)
        {
            return new SearchHistoryParcelable[size];
        }
    };

    @Override
    public String toString()
    {
        // Builds the label by looking up each ID's metadata. IDs X and Y give "NameX, NameY", with
        // no separator after the last; with no query or no selected entity the result is an empty
        // string.
        String s = "";
        int l, i;

        if(data != null && data.selectedEntities != null && data.selectedEntities.size()>0)
        {
            l = data.selectedEntities.size();
            for(i=0; i<l; i++)
            {
                s += EntityMetaDataLogicController.resolveEntityMetaData(null, data.selectedEntities.get(i)).displayName + (i == l-1 ? "" : ", ");
            }
        }

        return s;
    }
}
