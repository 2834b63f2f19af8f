/*
 * Button field for code attributes that raises a CodeScanViewEvent through DefaultObservable when
 * pressed, unless the attribute is read-only. The button listener is attached in init and removed
 * in dispose. The AttributeSet constructors fall back to CodeScanType.ALL.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.session.parcelable.metadata.CodeScanType;

public class FieldScanView extends FieldButtonView<AttributeValueStringParcelable> implements View.OnClickListener {

    private CodeScanType mCodeType;

    public FieldScanView(Context context, CodeScanType codeType) {
        super(context);
        mCodeType = codeType;
    }

    public FieldScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCodeType = CodeScanType.ALL;
    }

    public FieldScanView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        mCodeType = CodeScanType.ALL;
    }

    @Override
    public String getFieldType() {
        // Derived from the enum constant, giving "code_field".
        return AttributeType.CODE_FIELD.name().toLowerCase();
    }

    @Override
    public void init(String fragmentTag)
    {
        super.init(fragmentTag);
        getButton().setOnClickListener(this);
    }

    @Override
    public void dispose()
    {
        super.dispose();
        getButton().setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        // Read-only flags are checked on each click. The event carries true as its last argument,
        // where FieldScanMemoView passes false.
        if (!getAttributeProperties().readOnlyApp && !getAttributeProperties().readOnly) {
            DefaultObservable.getInstance().handleOpenCodeScanView(new CodeScanViewEvent(mCodeType, field.mAttributeProperties,
                    mFragmentTag, true));
        }
    }
}
