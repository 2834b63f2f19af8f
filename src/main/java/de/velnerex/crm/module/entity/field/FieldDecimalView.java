package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.util.AttributeSet;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.util.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Decimal field that holds a double value, with range checks against the attribute's minimum and
 * maximum. The text is read with the device locale's decimal separator.
 */
public class FieldDecimalView extends AbstractFieldDecimalView<AttributeValueDoubleParcelable> {

    public FieldDecimalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldDecimalView(Context context) {
        super(context);
    }

    public FieldDecimalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AttributeValueDoubleParcelable convertValueToNumber(String editText) {
        AttributeValueDoubleParcelable value = new AttributeValueDoubleParcelable();
        value.readable = mAttributeProperties.readable;
        value.writable = !mAttributeProperties.isReadOnly(
                AttributeContainerLogicController.isNewEntry(mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry));
        Number number = parseNumber(editText, false);
        value.value = number != null ? number.doubleValue() : null;
        return value;
    }

    @Override
    protected void verifyNumberValidation(ValidVO validVO, AttributeValueDoubleParcelable number) {
        // The maximum is checked first, so a value reports at most one error.
        if (!Utilities.isEmpty(getAttributeProperties().maximum) && Double.valueOf(getAttributeProperties().maximum) < number.value) {
            createPassMaximumMessage(validVO);
        } else if (!Utilities.isEmpty(getAttributeProperties().minimum) && Double.valueOf(getAttributeProperties().minimum) > number.value) {
            createPassMinimumMessage(validVO);
        }
    }

    /**
     * Reads the leading number of the text in the device locale, ignoring grouping and a trailing
     * unit. Empty text, a lone "-" or no number at all give null. With bigDecimal the number is
     * read as a BigDecimal, so no digit is lost.
     */
    static Number parseNumber(String text, boolean bigDecimal) {
        if (Utilities.isEmpty(text) || text.trim().equals("-")) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        NumberFormat format = NumberFormat.getInstance();
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(bigDecimal);
        }
        Number number = format.parse(text.trim(), position);
        return position.getIndex() == 0 ? null : number;
    }
}
