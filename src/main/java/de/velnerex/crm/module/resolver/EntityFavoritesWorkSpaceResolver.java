/*
 * Builds the workspace for one entity's entries that are marked as favorites. Each call to
 * getWorkSpaceCommand fetches the favorite pks for mEntity and passes them, along with the
 * selected index and pk, to a LoadEntityEntriesWorkSpaceCommand. The parcel format is inherited
 * unchanged.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.module.search.command.LoadEntityEntriesWorkSpaceCommand;

public class EntityFavoritesWorkSpaceResolver extends EntityEntriesWorkSpaceResolver
{
    public EntityFavoritesWorkSpaceResolver(String entity)
    {
        super(entity);
    }

    public EntityFavoritesWorkSpaceResolver(String entity, int selectedIndex, String selectedPk)
    {
        super(entity, selectedIndex, selectedPk);
    }

    private EntityFavoritesWorkSpaceResolver(Parcel in)
    {
        super(in);
    }

    @Override public LoadEntityEntriesWorkSpaceCommand getWorkSpaceCommand()
    {
        // The favorites are read at call time, so an entry added or removed since the last call is
        // reflected here. After a restore from a parcel, the selection values are 0 and null.
        return new LoadEntityEntriesWorkSpaceCommand(mEntity, FavoriteLogicController.fetchFavoritePksForEntity(mEntity), mFragmentTag, mSelectedIndex,
            mSelectedPk);
    }

    // without its own creator a parcel would restore the plain entries resolver, which loads nothing
    public static final Parcelable.Creator<EntityFavoritesWorkSpaceResolver> CREATOR = new Parcelable.Creator<EntityFavoritesWorkSpaceResolver>()
    {
        public EntityFavoritesWorkSpaceResolver createFromParcel(Parcel in)
        {
            return new EntityFavoritesWorkSpaceResolver(in);
        }

        public EntityFavoritesWorkSpaceResolver[] newArray(int size)
        {
            return new EntityFavoritesWorkSpaceResolver[size];
        }
    };
}
