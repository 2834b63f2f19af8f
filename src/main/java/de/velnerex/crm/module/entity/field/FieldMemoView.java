/*
 * Multi-line text field built on a top-aligned DefaultEditTextView created from the attribute
 * metadata and workspace model. setValue writes the text to memoView, may fire a field rule check
 * and then delegates to the base class. getValue always rebuilds the value from the displayed
 * text.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;

/*
*   This field consist of an EditText.
* */
public class FieldMemoView extends AbstractDescriptionView<DefaultEditTextView> {

    public FieldMemoView(Context context) {
        // Constructors chain down to the three-argument form with null attributes and style 0.
        this(context, null);
    }

    public FieldMemoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FieldMemoView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected DefaultEditTextView getView()
    {
        mEditText = new DefaultEditTextView(getContext());
        mEditText.create(mAttributeProperties, mWorkSpaceTableModel);
        mEditText.setGravity(Gravity.TOP);

        return mEditText;
    }

    @Override
    public void init(String fragmentTag) {
        super.init(fragmentTag);
        // memoView is initialised with the fragment tag only after the base init has run.
        memoView.init(mFragmentTag);
    }

    @Override
    protected DescriptionViewEvent.Kind getKind() {
        return DescriptionViewEvent.Kind.MEMO;
    }

    @Override
    public void setValue(AttributeValueStringParcelable value, FieldChangeReason reason)
    {
        // A null value or null text is shown as an empty string. The rule check fires only when
        // all three hold: a user change, this attribute's id is in mFieldsWithRule, and the value
        // differs from the base value. It runs before super.setValue.
        memoView.setText(value == null || value.value == null ? "" : value.value);
        // only check field rules on user enter

        if (reason.isUserChange() && mFieldsWithRule.contains(mAttributeProperties.id) && isChangedFromBaseValue())
            MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel, mAttributeProperties.id, CheckFieldRuleEvent.ChangeType.ENTER);

        super.setValue(value, reason);
    }

    @Override
    public AttributeValueStringParcelable getValue() {
        // Each call replaces mValue with a fresh object holding the current text, so edits made in
        // the view are always reflected.
        mValue = new AttributeValueStringParcelable();
        mValue.value = String.valueOf(memoView.getText());

        return mValue;
    }
}
