package de.velnerex.crm.module.mycrm;

/**
 * Sent by LoadMyCrmCommand once the MyCRM tree is stored; MyCRM levels then rebuild their lists.
 */
public class MyCrmStatus {

    private final boolean mIsUpdateFinished;

    public MyCrmStatus(boolean isUpdateFinished) {
        mIsUpdateFinished = isUpdateFinished;
    }

    public boolean isUpdateFinished() {
        return mIsUpdateFinished;
    }
}
