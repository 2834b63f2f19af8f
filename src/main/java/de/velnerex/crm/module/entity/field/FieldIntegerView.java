/*
 * Turns the field's text into an integer attribute value, limits typing to signed integers, shows
 * the value as plain digits, and checks it against the attribute's range. When the value is out of
 * range, validation fills the message, detail, status and drawable of the passed ValidVO directly.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;

import de.velnerex.crm.R;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.entity.field.vo.AttributeValueIntegerParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Numeric field that holds an integer value, with range checks against the attribute's minimum
 * and maximum.
 */
public class FieldIntegerView extends AbstractFieldNumberView<AttributeValueIntegerParcelable> {

    public FieldIntegerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldIntegerView(Context context) {
        super(context);
    }

    public FieldIntegerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AttributeValueIntegerParcelable convertValueToNumber(String editText) {
        AttributeValueIntegerParcelable value = new AttributeValueIntegerParcelable();
        value.readable = mAttributeProperties.readable;
        // The value is writable unless the attribute is read-only for the current entry, and that
        // rule takes the entry's newness into account.
        value.writable = !mAttributeProperties.isReadOnly(
                AttributeContainerLogicController.isNewEntry(mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry));
        // Empty text and a lone "-" map to no value.
        value.value = Utilities.isEmpty(editText) || editText.equals("-") ? null : Integer.valueOf(editText);
        return value;
    }

    @Override
    protected KeyListener getNumberKeyListener() {
        // The listener is typed for Integer, the same type that convertValueToNumber produces with
        // Integer.valueOf.
        return new SignedIntegerKeyListener<Integer>(Integer.class);
    }

    @Override
    protected String formatEditValue(AttributeValueIntegerParcelable number) {
        // String.valueOf gives plain digits with no locale grouping, for example -1234 becomes
        // "-1234".
        return String.valueOf(number.value);
    }

    @Override
    protected void verifyNumberValidation(ValidVO validVO, AttributeValueIntegerParcelable number) {
        // The maximum is checked first, so a value reports at most one error. An unset bound is
        // not checked.
        if (!Utilities.isEmpty(getAttributeProperties().maximum) && Long.valueOf(getAttributeProperties().maximum) < number.value) {
            // For example, a maximum of "100" and a value of 150 give 100 < 150, so this branch
            // sets the over-maximum message with the display name appended. The detail text names
            // the bound. The bounds are parsed as Long before the comparison.
            validVO.mValidationMessage = getResources().getString(R.string.validation_overMax_message) + ": " + getAttributeProperties().displayName;
            validVO.mValidationDetailMessage = getResources().getString(R.string.validation_overMax_detail, getAttributeProperties().maximum);
            validVO.mIsValid = false;
            validVO.status = ValidVO.STATUS.ERROR;
            // The error is flagged as a user change no matter how the value was set.
            validVO.mIsUserChange = true;
            validVO.mValidationDrawableRes = R.drawable.ic_error;
        } else if (!Utilities.isEmpty(getAttributeProperties().minimum) && Long.valueOf(getAttributeProperties().minimum) > number.value) {
            // This mirrors the maximum branch: a minimum of "0" and a value of -5 give 0 > -5, so
            // the below-minimum texts and the error state are set.
            validVO.mValidationMessage = getResources().getString(R.string.validation_belowMin_message) + ": " + getAttributeProperties().displayName;
            validVO.mValidationDetailMessage = getResources().getString(R.string.validation_belowMin_detail, getAttributeProperties().minimum);
            validVO.mIsValid = false;
            validVO.status = ValidVO.STATUS.ERROR;
            validVO.mIsUserChange = true;
            validVO.mValidationDrawableRes = R.drawable.ic_error;
        }
    }
}
