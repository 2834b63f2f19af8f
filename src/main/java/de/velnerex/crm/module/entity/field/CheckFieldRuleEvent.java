package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;

/**
 * Asks the detail view to re-check the mask rules after a field changed, and says how the change
 * ended: ENTER (text confirmed) and LOOKUP (a value picked) move the focus to the next field.
 */
public class CheckFieldRuleEvent<T extends AbstractAttributeValueParcelable> {

    public enum ChangeType {
        ENTER,
        LOOKUP
    }

    private final AbstractFieldView<T> mView;
    private final T mValue;
    private final String mFragmentTag;
    private final ChangeType mChangeType;

    public CheckFieldRuleEvent(AbstractFieldView<T> view, T value, String fragmentTag, ChangeType changeType) {
        mView = view;
        mValue = value;
        mFragmentTag = fragmentTag;
        mChangeType = changeType;
    }

    public AbstractFieldView<T> getView() {
        return mView;
    }

    public T getValue() {
        return mValue;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }

    public ChangeType getChangeType() {
        return mChangeType;
    }
}
