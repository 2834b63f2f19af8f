package de.velnerex.crm.core.command;

/**
 * A local command that sends no request. At logout it drops the lists that the retained fragment
 * keeps for the whole session (entity metadata, MyCRM entries, circum search markers), so a later
 * login reads them anew instead of showing the content of the last user.
 */
public class ClearLocalContentCommand extends AbstractCommand {

    private static final String[] SESSION_LIST_KEYS = {"entityMetaData", "children_list", "markerSearchList"};

    public ClearLocalContentCommand(RetainedFragment retainedFragment) {
        mRetainedFragment = retainedFragment;
    }

    @Override
    protected boolean handleResultInUI() {
        for (String key : SESSION_LIST_KEYS) {
            mRetainedFragment.getSaveListStateCache().clearCacheEntry(key);
        }
        return true;
    }
}
