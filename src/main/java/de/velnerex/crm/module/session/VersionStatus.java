package de.velnerex.crm.module.session;

import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * A version conflict between server and app, sent through DefaultObservable.handleVersionConflict.
 * Code 0 goes with the demo dialog that links to the store, code 1 with the plain confirm dialog.
 */
public class VersionStatus {

    private final int mVersionCode;
    private final DialogConfigurationVO mDialogConfigVO;

    public VersionStatus(int versionCode, DialogConfigurationVO dialogConfigVO) {
        mVersionCode = versionCode;
        mDialogConfigVO = dialogConfigVO;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public DialogConfigurationVO getDialogConfigVO() {
        return mDialogConfigVO;
    }
}
