/*
 * Adds a delayed duplicate check to the base typing handling. For events of this mask, after
 * verification, a subclass decides whether the input warrants a check and builds the REST command
 * for it. Each accepted keystroke stops the pending timer and replaces it with a new DelayTimer.
 * When that timer fires, the command runs on the command chain.
 */
package de.velnerex.crm.module.masklogic.entity;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;

import java.util.TimerTask;

public abstract class DefaultDoubletMaskLogicController<C extends AbstractRestCommand> extends AbstractMaskLogicController {

    /**
     * Holds the timer of the latest scheduled check; it is replaced on each accepted typed event.
     */
    private DelayTimer mDoubletCheckTimer;

    DefaultDoubletMaskLogicController(EntryActionDelegate delegate) {
        super(delegate);
    }

    @Override
    public void fieldValueTyped(final MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        if (valueTypedEvent.mFragmentTag.equals(mDelegate.getDelegateContext().getTag())) {

            super.fieldValueTyped(valueTypedEvent);

            if (allowDoubletCheck(valueTypedEvent)) {

                if (mDoubletCheckTimer != null)
                    mDoubletCheckTimer.stopDelayClickTimer();

                mDoubletCheckTimer = new DelayTimer(1000);
                mDoubletCheckTimer.startDelayTimer("doubletCheckTimer", new TimerTask() {
                    @Override
                    public void run() {
                        // A null value skips the check; otherwise the command chain runs on the
                        // retained fragment from the delegate context.
                        if (valueTypedEvent.mCurrentValue != null) {
                            CommandLogicController.getINSTANCE().createCommandChain(
                                    mDelegate.getDelegateContext().getRetainedVO().mRetainedFragment,
                                    resolveDoubletsCommand(valueTypedEvent));
                        }
                    }
                });
            }
        }
    }

    protected abstract boolean allowDoubletCheck(
            MaskEventLogicController.ValueTypedEvent valueTypedEvent);

    protected abstract C resolveDoubletsCommand(
            MaskEventLogicController.ValueTypedEvent valueTypedEvent);
}
