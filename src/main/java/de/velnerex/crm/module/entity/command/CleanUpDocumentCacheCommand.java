/*
 * Clears the local document and image caches once the command's result is handled, passing the
 * initial-login flag to both cleanups.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;

public class CleanUpDocumentCacheCommand extends AbstractCommand {

    private boolean mInitialLogin = false;

    public CleanUpDocumentCacheCommand(boolean initalLogin) {
        super();
        mInitialLogin = initalLogin;
    }

    @Override
    protected void handleResultCommandCall(boolean senseless) {

        // The base handling runs first; both cleanups then take the activity from the retained
        // fragment's target fragment.
        super.handleResultCommandCall(senseless);

        DocumentCacheController.cleanupDocumentCache(mRetainedFragment.getTargetFragment().getActivity(), mInitialLogin);
        ImageCacheController.cleanupImageCache(mRetainedFragment.getTargetFragment().getActivity(), mInitialLogin);
    }
}
