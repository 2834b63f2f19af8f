/*
 * Turns the field's text into a BigDecimal attribute value and checks it against the attribute's
 * bounds. convertValueToNumber builds the value with its readable and writable flags and reuses
 * FieldDecimalView's locale parser in BigDecimal mode. verifyNumberValidation then compares the
 * value with the bounds, which are stored as strings.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.util.AttributeSet;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBigDecimalParcelable;
import de.velnerex.crm.util.Utilities;

import java.math.BigDecimal;

/**
 * Decimal field that holds a BigDecimal value, with range checks against the attribute's minimum
 * and maximum.
 */
public class FieldBigDecimalView extends AbstractFieldDecimalView<AttributeValueBigDecimalParcelable> {

    public FieldBigDecimalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldBigDecimalView(Context context) {
        super(context);
    }

    public FieldBigDecimalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AttributeValueBigDecimalParcelable convertValueToNumber(String editText) {
        AttributeValueBigDecimalParcelable value = new AttributeValueBigDecimalParcelable();
        value.readable = mAttributeProperties.readable;
        // The value is writable unless the attribute is read-only for the current entry, and that
        // rule depends on whether the entry is new.
        value.writable = !mAttributeProperties.isReadOnly(
                AttributeContainerLogicController.isNewEntry(mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry));
        Number number = FieldDecimalView.parseNumber(editText, true);
        // A BigDecimal from the parser is kept as is. Any other Number is rebuilt from its string
        // form, and null from empty or unparsable text stays null.
        value.value = number instanceof BigDecimal ? (BigDecimal) number : number != null ? new BigDecimal(number.toString()) : null;
        return value;
    }

    @Override
    protected void verifyNumberValidation(ValidVO validVO, AttributeValueBigDecimalParcelable number) {
        // compareTo compares numerically, so a maximum "10.5" against a value of 10.50 gives 0 and
        // raises no error. The maximum is checked first, so at most one message is created.
        if (!Utilities.isEmpty(getAttributeProperties().maximum) && new BigDecimal(getAttributeProperties().maximum).compareTo(number.value) < 0) {
            createPassMaximumMessage(validVO);
        } else if (!Utilities.isEmpty(getAttributeProperties().minimum) && new BigDecimal(getAttributeProperties().minimum).compareTo(number.value) > 0) {
            createPassMinimumMessage(validVO);
        }
    }
}
