/*
 * Limits a text field to digits and one leading minus. For Integer or Long it also refuses any
 * edit whose resulting text would not parse as that type, so the value cannot overflow it.
 */
package de.velnerex.crm.module.entity.field;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class SignedIntegerKeyListener<T extends Number> extends NumberKeyListener {

    private static final char[] CHARACTERS = { '-', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9' };

    private char[] mAccepted;

    private Class<T> type;

    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    public SignedIntegerKeyListener(Class<T> type) {
        this.type = type;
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

        // Removes a minus typed anywhere but position 0, or when the text already has one.
        if ((dstart != 0) && (source.toString().equals("-")) || ((dest.toString().contains(source)) && (source.toString().equals("-")))) {
            SpannableStringBuilder value = new SpannableStringBuilder(source, start, end);
            value.delete(start, end);
            return value;
        }
        // A first minus is accepted without parsing, since "-" alone would not parse.
        if (dstart == 0 && (source.toString().equals("-")) && !(dest.toString().contains(source))) {
            return null;
        }
        if (filtered != null) {
            return filtered;
        }

        try {
            // Builds the text after the edit; for Integer, typing "8" after "214748364" gives
            // "2147483648", which overflows and is refused by returning "". For an empty source
            // only the text after the replaced range is parsed.
            String newVal = (source.toString().equals("") ? "" : dest.toString().substring(0, dstart)) + source.toString() + dest.toString().substring(dend, dest.length());
            if (type == Integer.class) {
                Integer.parseInt(newVal);
            } else if (type == Long.class) {
                Long.parseLong(newVal);
            }

        } catch (NumberFormatException nfe) {
            return "";
        }

        return null;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }
}
