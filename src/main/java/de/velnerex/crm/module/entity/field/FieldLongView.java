/*
 * Edits a whole-number attribute as a long: typed text becomes an AttributeValueLongParcelable,
 * input is limited by a signed integer key listener and results are checked against the
 * attribute's minimum and maximum. Parsing, formatting and validation hooks are called by
 * AbstractFieldNumberView.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;

import de.velnerex.crm.R;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLongParcelable;
import de.velnerex.crm.util.Utilities;

public class FieldLongView extends AbstractFieldNumberView<AttributeValueLongParcelable> {

    public FieldLongView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldLongView(Context context) {
        super(context);
    }

    public FieldLongView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AttributeValueLongParcelable convertValueToNumber(String editText) {
        AttributeValueLongParcelable value = new AttributeValueLongParcelable();
        value.readable = mAttributeProperties.readable;
        // Writability depends on whether the current entry is new, so read-only rules can differ
        // between creating and editing.
        value.writable = !mAttributeProperties.isReadOnly(
                AttributeContainerLogicController.isNewEntry(mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry));
        // Empty text or a lone minus sign (the start of a negative number) gives a null value
        // instead of a parse failure, e.g. "-" maps to null and "-42" to -42.
        value.value = Utilities.isEmpty(editText) || editText.equals("-") ? null : Long.valueOf(editText);
        return value;
    }

    @Override
    protected KeyListener getNumberKeyListener() {
        return new SignedIntegerKeyListener<Long>(Long.class);
    }

    @Override
    protected String formatEditValue(AttributeValueLongParcelable number) {
        return number.toString();
    }

    @Override
    protected void verifyNumberValidation(ValidVO validVO, AttributeValueLongParcelable number) {
        // Limits are read from the attribute on each call; the maximum is checked first, so a
        // value outside both limits reports only the over-max error, e.g. maximum 100 and value
        // 150.
        if (Long.valueOf(getAttributeProperties().maximum) < number.value) {
            validVO.mValidationMessage = getResources().getString(R.string.validation_overMax_message) + ": " + getAttributeProperties().displayName;
            validVO.mValidationDetailMessage = getResources().getString(
                    R.string.validation_overMax_detail, getAttributeProperties().maximum);
            validVO.mIsValid = false;
            validVO.status = ValidVO.STATUS.ERROR;
            validVO.mIsUserChange = true;
            validVO.mValidationDrawableRes = R.drawable.ic_error;
        } else if (Long.valueOf(getAttributeProperties().minimum) > number.value) {
            validVO.mValidationMessage = getResources().getString(R.string.validation_belowMin_message) + ": " + getAttributeProperties().displayName;
            validVO.mValidationDetailMessage = getResources().getString(
                    R.string.validation_belowMin_detail, getAttributeProperties().minimum);
            validVO.mIsValid = false;
            validVO.status = ValidVO.STATUS.ERROR;
            validVO.mIsUserChange = true;
            validVO.mValidationDrawableRes = R.drawable.ic_error;
        }
    }
}
