/*
 * A folder node in a tree of my-CRM items, holding child items of the abstract item type. The
 * class can be read from JSON under the type name "FOLDER" and can travel between Android
 * components inside a Parcel. writeToParcel writes the base fields and then the children list, and
 * readFromParcel reads them back in that same order. The two methods must stay in step.
 */
package de.velnerex.crm.module.mycrm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;

@JsonTypeName("FOLDER")
public class MyCrmFolderParcelable extends AbstractMyCrmParcelable
{
    public ArrayList<AbstractMyCrmParcelable> children = new ArrayList<>();

    public MyCrmFolderParcelable()
    {
        // Sets the type tag to the same "FOLDER" value that the JSON type name uses.
        _type = "FOLDER";
    }

    private MyCrmFolderParcelable(Parcel in)
    {
        readFromParcel(in);
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeList(children);
    }

    @Override public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // Replaces the list instead of appending to it, so an instance that is read twice does not
        // keep children from the earlier read.
        children = new ArrayList<>();
        // Each child is rebuilt with the abstract type's class loader. A child can be another
        // folder, so nested trees come back recursively.
        in.readList(children, AbstractMyCrmParcelable.class.getClassLoader());
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<MyCrmFolderParcelable> CREATOR = new Parcelable.Creator<MyCrmFolderParcelable>()
    {
        public MyCrmFolderParcelable createFromParcel(Parcel in)
        {
            return new MyCrmFolderParcelable(in);
        }
        
        public MyCrmFolderParcelable[] newArray(int size)
        {
            return new MyCrmFolderParcelable[size];
        }
    };
}
