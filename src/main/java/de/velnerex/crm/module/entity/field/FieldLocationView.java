package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Address field whose button shows the address in the maps app.
 */
public class FieldLocationView extends FieldButtonView<AttributeValueStringParcelable> implements View.OnClickListener {

    public FieldLocationView(Context context) {
        super(context);
    }

    public FieldLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getFieldType() {
        // Gives the button drawable "ic_location_field".
        return "location_field";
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
        if (!Utilities.isEmpty(getText())) {
            Utilities.startMapIntent(getContext(), getText());
        }
    }
}
