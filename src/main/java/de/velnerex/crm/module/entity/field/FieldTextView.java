package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;

/**
 * Field that edits its value as text in a DefaultEditTextView. Typed text becomes a String value;
 * views holding other value types (numbers, lookups) parse the text themselves. Every edit is
 * reported to the mask logic as a typed value.
 */
public class FieldTextView<T extends AbstractAttributeValueParcelable> extends AbstractFieldView<T> implements TextWatcher {

    /**
     * Set while the user's edit runs through the watcher, so the value it produces does not write
     * the text back into the editor.
     */
    private boolean mIsTyping;

    public FieldTextView(Context context) {
        super(context);
    }

    public FieldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getFieldView(int fieldHeight) {
        DefaultEditTextView editText = new DefaultEditTextView(getContext());
        editText.create(mAttributeProperties, mWorkSpaceTableModel);
        // Multi-row fields wrap and start at the top, single-row fields stay on one line.
        if (fieldHeight > 1) {
            editText.setSingleLine(false);
            editText.setGravity(Gravity.TOP);
        } else {
            editText.setSingleLine(true);
        }
        return editText;
    }

    @Override
    public void init(String fragmentTag) {
        // The edit text needs the tag before the base init shows the validation state.
        mEditText.init(fragmentTag);
        super.init(fragmentTag);
        mEditText.configure(isEditable());
        mEditText.removeTextChangedListener(this);
        mEditText.addTextChangedListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        mEditText.removeTextChangedListener(this);
    }

    @Override
    public void setValue(T value, FieldChangeReason fieldChangeReason) {
        super.setValue(value, fieldChangeReason);
        // The text is written without notifying this watcher, the value is already set.
        if (!mIsTyping) {
            mEditText.setText(formatValue(value), FieldChangeReason.USER_CHANGE == fieldChangeReason
                    ? FieldChangeReason.PROGRAMMATIC_CHANGE : fieldChangeReason, this);
        }
    }

    /**
     * The text shown for a value: a lookup shows its key, anything else its value as text.
     */
    protected String formatValue(T value) {
        if (value == null || value.value == null) {
            return "";
        }
        if (value instanceof AttributeValueLookupVOParcelable) {
            String key = ((AttributeValueLookupVOParcelable) value).getKey();
            return key != null ? key : "";
        }
        return String.valueOf(value.value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mIsTyping = true;
    }

    /**
     * Text fields take the text as their new value; other value types keep the value their view
     * parsed. The current value is then reported as typed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterTextChanged(Editable editable) {
        if (mValue == null || mValue instanceof AttributeValueStringParcelable) {
            AttributeValueStringParcelable value = new AttributeValueStringParcelable();
            value.value = editable.toString();
            if (mValue != null) {
                value.writable = mValue.writable;
                value.readable = mValue.readable;
            }
            super.setValue((T) value, FieldChangeReason.USER_CHANGE);
        }
        mIsTyping = false;
        MaskEventLogicController.fireFieldValueTyped(mAttributeProperties.id, mValue, mFragmentTag);
    }
}
