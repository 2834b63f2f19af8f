/*
 * Resolver whose command sends the entry's write parameter as a POST and publishes the returned
 * workspace to the fragment of mFragmentTag. The resolver itself is parceled so it can be kept and
 * rebuilt. getWorkSpaceCommand builds a new anonymous REST command on each call.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;

/**
 * Loads the doublets of the entry being typed: the write parameter of the entry is posted to
 * workspace/v1/doublets, which answers with the workspace of the matching entries.
 */
public class DoubletsWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<AbstractRestCommand>
{
    /**
     * The request body of every command this resolver builds.
     */
    public WorkSpaceWriteParameterParcelable mWriteParameter;

    public DoubletsWorkSpaceResolverParcelable(WorkSpaceWriteParameterParcelable writeParameter)
    {
        mWriteParameter = writeParameter;
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, then the write parameter.
     */
    private DoubletsWorkSpaceResolverParcelable(Parcel in)
    {
        super.readParcel(in);
        // The base fields are read before the parameter, in the same order writeToParcel writes
        // them; a parameter written as null comes back as null.
        mWriteParameter = in.readParcelable(DoubletsWorkSpaceResolverParcelable.class.getClassLoader());
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mWriteParameter, flags);
    }

    @Override public AbstractRestCommand getWorkSpaceCommand()
    {
        // With the result type WorkSpaceParcelable, the response body is mapped to a workspace.
        AbstractRestCommand<WorkSpaceParcelable, String> command = new AbstractRestCommand<WorkSpaceParcelable, String>(
            "workspace/v1/doublets", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, mFragmentTag)
        {
            {
                // The instance initializer sets the payload as soon as the command is built, to
                // the parameter this resolver holds at that moment.
                mPayload = mWriteParameter;
            }

            @Override protected boolean handleResultInUI()
            {
                // The workspace update goes out before the base class's UI handling.
                // mResultParcelable is passed without a check, even if no result was mapped.
                DefaultObservable.getInstance().handleWorkSpaceUpdate(mResultParcelable, mFragmentTag);
                return super.handleResultInUI();
            }
        };
        return command;
    }

    public static final Parcelable.Creator<DoubletsWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<DoubletsWorkSpaceResolverParcelable>()
        {
            public DoubletsWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new DoubletsWorkSpaceResolverParcelable(in);
            }

            public DoubletsWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new DoubletsWorkSpaceResolverParcelable[size];
            }
        };
}
