/*
 * Builds the workspace for one entity's entries from the browse history. Each call to
 * getWorkSpaceCommand fetches the history pks for mEntity and passes them, along with the selected
 * index and pk, to a LoadEntityEntriesWorkSpaceCommand. Parceling reuses the parent's format
 * unchanged.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.browseHistory.BrowseHistoryLogicController;
import de.velnerex.crm.module.search.command.LoadEntityEntriesWorkSpaceCommand;

public class EntityBrowseHistoryWorkSpaceResolver extends EntityEntriesWorkSpaceResolver
{
    public EntityBrowseHistoryWorkSpaceResolver(String entity)
    {
        super(entity);
    }

    public EntityBrowseHistoryWorkSpaceResolver(String entity, int selectedIndex, String selectedPk)
    {
        super(entity, selectedIndex, selectedPk);
    }

    private EntityBrowseHistoryWorkSpaceResolver(Parcel in)
    {
        super(in);
    }

    @Override public LoadEntityEntriesWorkSpaceCommand getWorkSpaceCommand()
    {
        // The pks are fetched when this method is called, not when the resolver is built, so each
        // call reflects the current history. After a restore from a parcel, the selection values
        // are 0 and null.
        return new LoadEntityEntriesWorkSpaceCommand(mEntity, BrowseHistoryLogicController.fetchBrowseHistoryPksForEntity(mEntity), mFragmentTag,
            mSelectedIndex, mSelectedPk);
    }

    // without its own creator a parcel would restore the plain entries resolver, which loads nothing
    public static final Parcelable.Creator<EntityBrowseHistoryWorkSpaceResolver> CREATOR = new Parcelable.Creator<EntityBrowseHistoryWorkSpaceResolver>()
    {
        public EntityBrowseHistoryWorkSpaceResolver createFromParcel(Parcel in)
        {
            return new EntityBrowseHistoryWorkSpaceResolver(in);
        }

        public EntityBrowseHistoryWorkSpaceResolver[] newArray(int size)
        {
            return new EntityBrowseHistoryWorkSpaceResolver[size];
        }
    };
}
