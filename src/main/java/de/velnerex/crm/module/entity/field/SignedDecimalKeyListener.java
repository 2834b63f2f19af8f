/*
 * Limits a numeric text field to an optional leading minus, digits and the locale's decimal
 * separator, and enforces the attribute's sign and decimal places. filter first lets
 * NumberKeyListener drop characters outside the accepted set. It then removes a minus that is
 * misplaced or not allowed and a separator that comes first, repeats or is not allowed. Last it
 * counts the digits after the separator in the text the edit would produce.
 */
package de.velnerex.crm.module.entity.field;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.text.DecimalFormatSymbols;
import java.util.StringTokenizer;

public class SignedDecimalKeyListener extends NumberKeyListener {

    /**
     * The decimal separator is read from the default locale once, when the class loads.
     */
    private static final char[] CHARACTERS = { '-', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', DecimalFormatSymbols.getInstance().getDecimalSeparator() };

    private char[] mAccepted;

    private AttributeMetaDataParcelable mAttributeProperties;


    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    public SignedDecimalKeyListener(AttributeMetaDataParcelable aAttributeProperties) {
        mAttributeProperties = aAttributeProperties;
        mAccepted = CHARACTERS;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }
        // A minus is removed when the minimum is 0 or more, when it is not inserted at position 0,
        // or when the text already has one; with minimum 0, "-" is refused everywhere.
        if ((((Double.valueOf(mAttributeProperties.minimum) >= 0) && (source.toString().equals("-"))) ||
                ((dstart != 0) && (source.toString().equals("-"))) ||
                ((dest.toString().contains(source)) && (source.toString().equals("-"))))
        ) {
            // Returning an empty builder discards the typed input.
            SpannableStringBuilder value = new SpannableStringBuilder(source, start, end);
            value.delete(start, end);
            return value;
        }
        String separator = new String(new char[]{DecimalFormatSymbols.getInstance().
                getDecimalSeparator()});

        // A separator is refused at position 0 and whenever editDigits is 0, which leaves integers
        // only.
        if ((dstart == 0 || mAttributeProperties.editDigits == 0) && (source.toString().equals(separator))) {
            SpannableStringBuilder value = new SpannableStringBuilder(source, start, end);
            value.delete(start, end);
            return value;
        } else if (source.toString().equals(separator) && (dest.toString().contains(source))) {
            SpannableStringBuilder value = new SpannableStringBuilder(source, start, end);
            value.delete(start, end);
            return value;
        } else if (source.toString().equals(separator)) {
            return null;
        } else {
            // Builds the resulting text to check the decimal digit count. null or the stripped
            // text accepts the input, "" rejects it.
            String newVal = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend, dest.length());
            if (!Utilities.isEmpty(newVal) && handleLimitedDigits(newVal, separator)) {
                return filtered;
            } else {
                return "";
            }
        }
    }

    /**
     * Counts the characters of the second token after splitting on the separator; "12.345" with
     * editDigits 2 has 3 decimals and is refused. A negative editDigits turns the limit off, and
     * text without a separator always passes.
     */
    private boolean handleLimitedDigits(String newVal, String separator) {
        String digits = "";
        StringTokenizer mStringTokenizer = new StringTokenizer(newVal, separator);
        if (mStringTokenizer.countTokens() > 1) {
            mStringTokenizer.nextToken();
            if (mStringTokenizer.hasMoreTokens()) {
                digits = mStringTokenizer.nextToken();
            }
        }
        int digitialCounter = digits.length();
        if (mAttributeProperties.editDigits >= 0 &&
                digitialCounter > 0 &&
                digitialCounter > mAttributeProperties.editDigits) {
            return false;
        }
        return true;
    }

    /**
     * The phone input class makes the soft keyboard offer digits and symbols such as the minus
     * sign.
     */
    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }
}
