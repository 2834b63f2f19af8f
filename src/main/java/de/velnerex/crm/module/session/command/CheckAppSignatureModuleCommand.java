package de.velnerex.crm.module.session.command;

/**
 * Asks the server whether the user's licence holds the signature module and keeps the answer under
 * the module's name. The sign-in goes on without it.
 */
public class CheckAppSignatureModuleCommand extends CheckSmartphoneModuleCommand {

    public CheckAppSignatureModuleCommand(String module, String dialogTagForListener) {
        super(module, dialogTagForListener);
    }

    @Override
    protected boolean isRequiredForLogin() {
        return false;
    }
}
