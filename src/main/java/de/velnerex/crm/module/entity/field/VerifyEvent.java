package de.velnerex.crm.module.entity.field;

/**
 * Carries the validation result of a field, so that the detail view shows its status drawable.
 */
public class VerifyEvent {

    private final AbstractFieldView mView;
    private final ValidVO mValidVO;
    private final String mFragmentTag;
    private final boolean mIsUserChange;

    public VerifyEvent(AbstractFieldView view, ValidVO validVO, String fragmentTag, boolean isUserChange) {
        mView = view;
        mValidVO = validVO;
        mFragmentTag = fragmentTag;
        mIsUserChange = isUserChange;
    }

    public AbstractFieldView getView() {
        return mView;
    }

    public ValidVO getValidVO() {
        return mValidVO;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }

    public boolean isIsUserChange() {
        return mIsUserChange;
    }
}
