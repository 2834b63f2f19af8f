/*
 * Resolver whose command reads the favorites row from the local database. In the UI, it publishes
 * the workspace from FavoriteLogicController to the fragment of mFragmentTag. Apart from the base
 * fields, nothing is parceled.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.command.ReadFromDataBaseCommand;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.Observable;

/**
 * Resolves the favorites workspace from the local database; a missing one is created empty.
 */
public class FavoritesWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<ReadFromDataBaseCommand>
{
    public FavoritesWorkSpaceResolverParcelable()
    {
    }

    private FavoritesWorkSpaceResolverParcelable(Parcel in)
    {
        // The inherited writeToParcel is what this read must mirror.
        super.readParcel(in);
    }

    /**
     * With the body left empty, notifications from an observable change nothing here.
     */
    @Override public void update(Observable observable, Object o)
    {
    }

    @Override public ReadFromDataBaseCommand getWorkSpaceCommand()
    {
        // The row is selected by an ID equal to the favorites entity name, which serves as the
        // stored workspace's key.
        return new ReadFromDataBaseCommand<WorkSpaceParcelable>(WorkSpaceParcelable.class,
            new Predicate(new Condition("ID", FavoriteLogicController.FAVORITE_ENTITY_NAME)), mFragmentTag)
        {
            @Override protected boolean handleResultInUI()
            {
                // The controller reads the stored workspace again, builds one when none is stored
                // yet, and detaches it from the observable.
                WorkSpaceParcelable workSpace = FavoriteLogicController.resolveFavoritesWorkSpace();
                // The controller's workspace replaces mResultParcelable as what the fragment
                // receives, and it is published before the base class's UI handling.
                DefaultObservable.getInstance().handleWorkSpaceUpdate(workSpace, mFragmentTag);
                return super.handleResultInUI();
            }
        };
    }

    public static final Parcelable.Creator<FavoritesWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<FavoritesWorkSpaceResolverParcelable>()
        {
            public FavoritesWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new FavoritesWorkSpaceResolverParcelable(in);
            }

            public FavoritesWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new FavoritesWorkSpaceResolverParcelable[size];
            }
        };
}
