/*
 * Resolver whose command reads the drafts row from the local database. In the UI, it publishes the
 * workspace that DraftsLogicController returns to the fragment of mFragmentTag. Only the base
 * fields travel through a Parcel.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.command.ReadFromDataBaseCommand;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.Observable;

/**
 * Resolves the drafts workspace from the local database; a missing one is sent as an empty
 * drafts workspace.
 */
public class DraftsWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<ReadFromDataBaseCommand>
{
    public DraftsWorkSpaceResolverParcelable()
    {
    }

    private DraftsWorkSpaceResolverParcelable(Parcel in)
    {
        // writeToParcel is inherited, so this read must match exactly what the base class writes.
        super.readParcel(in);
    }

    /**
     * The empty body means observable notifications delivered here have no effect on this
     * resolver.
     */
    @Override public void update(Observable observable, Object o)
    {
    }

    @Override public ReadFromDataBaseCommand getWorkSpaceCommand()
    {
        // The predicate matches the row whose ID equals the drafts entity name; that name is the
        // key under which the drafts workspace is stored.
        return new ReadFromDataBaseCommand<WorkSpaceParcelable>(WorkSpaceParcelable.class,
            new Predicate(new Condition("ID", DraftsLogicController.DRAFT_ENTITY_NAME)), mFragmentTag)
        {
            @Override protected boolean handleResultInUI()
            {
                // The controller reads the stored workspace again, builds one when none is stored
                // yet, and detaches it from the observable.
                WorkSpaceParcelable workSpace = DraftsLogicController.resolveDraftsWorkSpace();
                // The read's own mResultParcelable is not used; the controller's workspace is sent
                // to the fragment of mFragmentTag before the base class's UI handling runs.
                DefaultObservable.getInstance().handleWorkSpaceUpdate(workSpace, mFragmentTag);
                return super.handleResultInUI();
            }
        };
    }

    public static final Parcelable.Creator<DraftsWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<DraftsWorkSpaceResolverParcelable>()
        {
            public DraftsWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new DraftsWorkSpaceResolverParcelable(in);
            }

            public DraftsWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new DraftsWorkSpaceResolverParcelable[size];
            }
        };
}
