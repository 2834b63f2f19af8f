/*
 * Boolean form field backed by a CheckBox inside the AbstractFieldView framework. getFieldView
 * creates the box, and setEditable, setValue and state restore all use it, so getFieldView must
 * run first. Values are read back from the checked state as new parcelables, compared with the
 * base value to detect edits, and saved and restored through a Bundle.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import de.velnerex.crm.module.entity.field.vo.AttributeValueBooleanParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;

public class FieldBooleanView extends AbstractFieldView<AttributeValueBooleanParcelable> {

    private CheckBox cbx;


    public FieldBooleanView(final Context context) {
        this(context, null);
    }

    public FieldBooleanView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FieldBooleanView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getFieldView(final int labelWidth) {

        cbx = new CheckBox(getContext());
        cbx.setGravity(Gravity.BOTTOM);

        final RelativeLayout.LayoutParams titleLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleLL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cbx.setLayoutParams(titleLL);

        cbx.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                // A click triggers a rule check only when this attribute has field rules, and the
                // check is reported as a LOOKUP change.
                if (mFieldsWithRule.contains(mAttributeProperties.id)) {
                    MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel, mAttributeProperties.id,
                            CheckFieldRuleEvent.ChangeType.LOOKUP);
                }
            }
        });

        return cbx;
    }

    @Override
    public void setEditable(final boolean editable) {

        super.setEditable(editable);

        cbx.setClickable(editable);
    }

    @Override
    public void setValue(final AttributeValueBooleanParcelable value, final FieldChangeReason fieldChangeReason) {

        // A null container or a null inner value shows as unchecked; the box is updated before the
        // superclass records the value.
        final boolean valueFieldSet = (null != value) && (null != value.value);
        cbx.setChecked((valueFieldSet) ? value.value : false);

        super.setValue(value, fieldChangeReason);
    }

    @Override
    public AttributeValueBooleanParcelable getValue() {

        // Always a fresh container whose value is never null, read from the box rather than from
        // mValue.
        final AttributeValueBooleanParcelable valueContainer = new AttributeValueBooleanParcelable();

        valueContainer.value = cbx.isChecked();

        return valueContainer;
    }

    @Override
    public boolean isChangedFromBaseValue() {

        // If the base value holds a non-null Boolean, the field is changed when that Boolean
        // differs from the box; in every other case it is changed when the box is checked. For
        // example, base TRUE with the box checked gives false, while a null base with the box
        // checked gives true.
        return ((null != mBaseValue) && (null != ((AttributeValueBooleanParcelable) mBaseValue).value))
                ? !((AttributeValueBooleanParcelable) mBaseValue).value.equals(cbx.isChecked()) : ((null != mBaseValue)
                && (null == ((AttributeValueBooleanParcelable) mBaseValue).value)) ? cbx.isChecked()
                : cbx.isChecked();
    }

    @Override
    public Parcelable onSaveInstanceState() {

        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Both the base value and the current value are saved so that edit detection still works
        // after a restore.
        bundle.putParcelable("mBaseValue", mBaseValue);
        bundle.putParcelable("mValue", mValue);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {

        Parcelable superState = state;

        if (state instanceof Bundle) {

            final Bundle bundle = (Bundle) state;
            final Parcelable instanceState = bundle.getParcelable("instanceState");
            mBaseValue = bundle.getParcelable("mBaseValue");
            mValue = bundle.getParcelable("mValue");

            // A state that is not a Bundle is passed to the superclass unchanged.
            superState = instanceState;
        }

        super.onRestoreInstanceState(superState);
        // The box is rebuilt from the restored mValue; a missing value or a missing Boolean leaves
        // it unchecked.
        this.cbx.setChecked((null != mValue) && (null != ((AttributeValueBooleanParcelable) mValue).value) && ((AttributeValueBooleanParcelable) mValue).value);
    }
}
