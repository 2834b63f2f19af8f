/*
 * Resolves the browse-history workspace from the local database rather than through a REST
 * command. getWorkSpaceCommand builds a database read for WorkSpaceParcelable records with the
 * condition ID = "BrowseHistory". When that read finishes on the UI thread, the first record found
 * is prepared and published to observers under this resolver's fragment tag. Parceling carries
 * only the base fields, through readParcel.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.command.ReadFromDataBaseCommand;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.Observable;

public class BrowseHistoryWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<ReadFromDataBaseCommand>
{
    public BrowseHistoryWorkSpaceResolverParcelable()
    {
    }

    private BrowseHistoryWorkSpaceResolverParcelable(Parcel in)
    {
        super.readParcel(in);
    }

    /**
     * Notifications from observables are ignored, so changes elsewhere never alter this resolver's
     * state.
     */
    @Override public void update(Observable observable, Object o)
    {
    }

    @Override public ReadFromDataBaseCommand getWorkSpaceCommand()
    {
        return new ReadFromDataBaseCommand<WorkSpaceParcelable>(WorkSpaceParcelable.class,
            new Predicate(new Condition("ID", "BrowseHistory")), mFragmentTag)
        {
            @Override protected boolean handleResultInUI()
            {
                // If nothing was read, nothing is published. The base handler still runs either
                // way.
                if (mResultList != null && mResultList.size() > 0)
                {
                    WorkSpaceParcelable workSpace = mResultList.get(0);
                    // Each element is flagged as offline-available because it was read from the
                    // local database.
                    if (workSpace.elements != null && workSpace.elements.size() > 0)
                    {
                        for (AttributeContainerParcelable attribute : workSpace.elements)
                        {
                            attribute.isOfflineAvailable = true;
                        }
                        // The first history element becomes the current entry. When there are no
                        // elements, mCurrentEntry keeps whatever the stored record held.
                        workSpace.mCurrentEntry = workSpace.elements.get(0);
                    }

                    // The workspace is published even when it has no elements.
                    DefaultObservable.getInstance().handleWorkSpaceUpdate(workSpace, mFragmentTag);
                }
                return super.handleResultInUI();
            }
        };
    }

    public static final Parcelable.Creator<BrowseHistoryWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<BrowseHistoryWorkSpaceResolverParcelable>()
        {
            public BrowseHistoryWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new BrowseHistoryWorkSpaceResolverParcelable(in);
            }

            public BrowseHistoryWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new BrowseHistoryWorkSpaceResolverParcelable[size];
            }
        };
}
