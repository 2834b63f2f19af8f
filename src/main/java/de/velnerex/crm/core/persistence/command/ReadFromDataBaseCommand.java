package de.velnerex.crm.core.persistence.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;

import java.util.ArrayList;

/**
 * A local command that sends no request: it reads the rows the predicate selects off the UI
 * thread and hands them, stamped with the fragment tag, to the observers as a
 * DataBaseResultParcelable.
 */
public class ReadFromDataBaseCommand<T extends FragmentFinderParcelable> extends AbstractCommand {

    private final Class<T> mClazz;
    private final Predicate mPredicate;

    protected ArrayList<T> mResultList;

    public ReadFromDataBaseCommand(Class<T> clazz, Predicate predicate, String fragmentTag) {
        mClazz = clazz;
        mPredicate = predicate;
        mFragmentTag = fragmentTag;
    }

    @Override
    protected boolean runCommandCall() {
        mResultList = DatabaseManager.getInstance().readEntries(mClazz, mPredicate);
        return true;
    }

    @Override
    protected boolean handleResultInUI() {
        DefaultObservable.getInstance().handleReadFromDbResult(mResultList, mFragmentTag);
        return true;
    }
}
