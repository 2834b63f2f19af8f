package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;

/**
 * Drops the entry under mKey from the retained fragment's state cache, once a level that kept
 * something there has closed.
 */
public class RemoveFromCacheCommand extends AbstractCommand {

    private final RetainedFragment mCacheHolder;
    private final String mKey;

    public RemoveFromCacheCommand(RetainedFragment retainedFragment, String key) {
        mCacheHolder = retainedFragment;
        mKey = key;
    }

    @Override
    protected boolean runCommandCall() {
        new SaveStateParcelableCacheAccessor<>(mCacheHolder).getCache().clearCacheEntry(mKey);
        return super.runCommandCall();
    }
}
