package de.velnerex.crm.module.view.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Shows a {@link ConfirmMessageDialogFragment} and holds the command chain until the user answers.
 * The dialog's tag is the configuration's caller id; its answer goes to the fragment named by the
 * configuration's listener tag, which resumes the suspended chain or disposes it.
 */
public class HandlePopupCommand extends AbstractCommand {

    private final DialogConfigurationVO mDialogConfiguration;

    public HandlePopupCommand(DialogConfigurationVO dialogConfiguration) {
        mDialogConfiguration = dialogConfiguration;
    }

    /**
     * The chain is suspended here, on its own thread, so it waits before it runs the next command.
     */
    @Override
    protected boolean runCommandCall() {
        if (getCommandChain() != null) {
            getCommandChain().suspend();
        }
        return super.runCommandCall();
    }

    @Override
    protected boolean handleResultInUI() {
        ConfirmMessageDialogFragment dialogFragment = ConfirmMessageDialogFragment.newInstance(mDialogConfiguration);
        dialogFragment.show(mRetainedFragment.getTargetFragment().getParentFragmentManager(),
                mDialogConfiguration.mDialogCallerId);
        return super.handleResultInUI();
    }
}
