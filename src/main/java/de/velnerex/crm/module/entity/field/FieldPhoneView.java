package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Phone number field whose button opens the dialer with the number.
 */
public class FieldPhoneView extends FieldButtonView<AttributeValueStringParcelable> implements View.OnClickListener {

    public FieldPhoneView(Context context) {
        super(context);
    }

    public FieldPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldPhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getFieldType() {
        // Gives the button drawable "ic_telephone_field".
        return "telephone_field";
    }

    @Override
    public void init(String fragmentTag) {
        super.init(fragmentTag);
        // Attached in init and removed in dispose, like the other button fields.
        if (getButton() != null) {
            getButton().setOnClickListener(this);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (getButton() != null) {
            getButton().setOnClickListener(null);
        }
    }

    /**
     * The text currently shown in the field, or an empty string.
     */
    String getText() {
        return field.mEditText != null ? field.mEditText.getText().toString().trim() : "";
    }

    @Override
    public void onClick(View view) {
        Utilities.startCallIntent(getContext(), getText());
    }
}
