/*
 * Makes a text field show and accept its characters as a password by reusing FieldTextView's edit
 * view and changing only its input type.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;

/**
 * Text field whose characters are masked while shown and typed.
 */
public class FieldPasswordView extends FieldTextView<AttributeValueStringParcelable> {

    public FieldPasswordView(Context context) {
        super(context);
    }

    public FieldPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getFieldView(int fieldHeight) {
        // The superclass is always asked for height 1, so the editor stays single-line whatever
        // height the attribute requests. The cast holds because FieldTextView builds a
        // DefaultEditTextView.
        DefaultEditTextView editText = (DefaultEditTextView) super.getFieldView(1);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return editText;
    }
}
