/*
 * Builds a form field around an input view supplied by a subclass, keeps a base value and a
 * current value, and validates the current value against attribute metadata and properties in the
 * workspace table model. create must run first: it stores the metadata and wraps the input view
 * either in a TextInputLayout (for a DefaultEditTextView) or in a label plus a nested layout with
 * a status image. init then works out editability and visibility, shows the validation status and
 * attaches focus and touch listeners, which dispose removes. A user-driven setValue marks the
 * field for validation and fires a value-changed event. Losing focus on a rule field whose value
 * differs from its base fires a field rule check.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusMessageParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.util.CompareAttributes;
import de.velnerex.crm.util.Utilities;

import java.util.List;
import java.util.regex.Pattern;

/**
 * T is the concrete attribute value type held as both the base value and the current value.
 */
public abstract class AbstractFieldView<T extends AbstractAttributeValueParcelable> extends RelativeLayout implements IFieldView<T>, View.OnFocusChangeListener, View.OnTouchListener{

    protected String mFragmentTag;
    /**
     * Reference value that isChangedFromBaseValue compares the current value against.
     */
    protected T mBaseValue;
    protected T mValue;
    protected AttributeMetaDataParcelable mAttributeProperties;
    protected WorkSpaceTableModelParcelable mWorkSpaceTableModel;
    private TextInputLayout mInputLayout;
    public DefaultEditTextView mEditText;
    /**
     * Reason passed to the latest setValue; isValid reads it to choose between INVALID and ERROR
     * status.
     */
    private FieldChangeReason mFieldChangeReason;
    /**
     * Attribute ids that carry a field rule; onFocusChange only fires a rule check for ids in this
     * list, so it must be non-null once listeners are attached.
     */
    public List<String> mFieldsWithRule;
    /**
     * The view returned by getFieldView; init attaches the listeners to it and dispose clears
     * them.
     */
    private View mCurrentFieldView;
    protected String mName;
    protected boolean mEditable;
    /**
     * Stays 0 when the edit-text branch of create ran, which makes setFieldStatusDrawable use the
     * edit text's error drawable instead of a status image.
     */
    protected int mStatusImageId = 0;

    public AbstractFieldView(Context context) {
        super(context);
    }

    public AbstractFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Height scales at 40dp per row, plus 8dp for each extra row, less 12dp. Example in dp:
     * fieldHeight 1 gives 40, 2 gives 80+8-12=76, and 3 gives 120+16-12=124.
     */
    public static int getViewHeight(Context context, int fieldHeight) {
        int padding = 0;
        if (fieldHeight > 1) {
            padding = (fieldHeight - 1) * Utilities.dp2px(context, 8) - Utilities.dp2px(context, 12);
        }
        return Utilities.dp2px(context, 40) * fieldHeight + padding;
    }

    @Override
    public void create(AttributeMetaDataParcelable attribute, WorkSpaceTableModelParcelable workSpaceTableModel, List<String> fieldsWithRule) {
        mWorkSpaceTableModel = workSpaceTableModel;
        mAttributeProperties = attribute;
        mFieldsWithRule = fieldsWithRule;
        setName(attribute.id);
        // Subclass hook that supplies the actual input widget for the requested number of rows.
        View fieldView = getFieldView(attribute.fieldHeight);
        // An edit text gets a floating hint from TextInputLayout; any other widget gets a separate
        // label and a status image.
        if (fieldView instanceof DefaultEditTextView) {
            mEditText = (DefaultEditTextView) fieldView;
            mEditText.setPadding(
                    Utilities.dp2px(getContext(), 6),
                    Utilities.dp2px(getContext(), 4),
                    Utilities.dp2px(getContext(), 4),
                    Utilities.dp2px(getContext(), 12));
            mInputLayout = new TextInputLayout(getContext());
            mInputLayout.setHintTextAppearance(R.style.HintTextStyle);
            mInputLayout.setHint(attribute.displayName);
            mInputLayout.setOrientation(LinearLayout.HORIZONTAL);
            mInputLayout.addView(mEditText, LayoutParams.MATCH_PARENT, getViewHeight(getContext(), attribute.fieldHeight));
            // The tag and view id are both derived from the attribute id, so each field's edit
            // text gets its own tag and id.
            String textFieldTag = "textField" + mName;
            mEditText.setTag(textFieldTag);
            mEditText.setId(Utilities.generateViewId(textFieldTag));
            addView(mInputLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setId(Utilities.generateViewId(mName + "_layout"));
            LayoutParams label_params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            TextView txt = null;
            // No label is created for an empty display name; txt then stays null and the frame is
            // not placed below a label.
            if (!Utilities.isEmpty(attribute.displayName)) {
                label_params.setMargins(Utilities.dp2px(getContext(), 4), 0, 0, 0);
                label_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                txt = new TextView(getContext());
                txt.setId(Utilities.generateViewId(mName + "_label"));
                txt.setTextAppearance(getContext(), R.style.HintTextStyle);
                txt.setLayoutParams(label_params);
                txt.setSingleLine(true);
                txt.setEllipsize(TextUtils.TruncateAt.END);
                txt.setTextColor(ContextCompat.getColor(getContext(), R.color.color_grey));
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                txt.setText(Utilities.text2Html(attribute.displayName));
                txt.setVisibility(VISIBLE);
                addView(txt, label_params);
            }
            LayoutParams field_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            field_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(fieldView, field_params);

            // The id is stored so that setFieldStatusDrawable can find this image later; the image
            // starts hidden until a validation fails.
            mStatusImageId = Utilities.generateViewId(mName + "_statusImage");
            ImageView statusImage = new ImageView(getContext());
            statusImage.setId(mStatusImageId);
            LayoutParams image_params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            image_params.addRule(RelativeLayout.ALIGN_PARENT_END);
            image_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            statusImage.setVisibility(GONE);
            layout.addView(statusImage, image_params);
            LayoutParams frame_params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    getViewHeight(getContext(), attribute.fieldHeight));
            frame_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            frame_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (txt != null) {
                frame_params.addRule(RelativeLayout.BELOW, txt.getId());
            }
            addView(layout, frame_params);
        }
        // Multi-row fields have their background resource removed.
        if (attribute.fieldHeight > 1) {
            fieldView.setBackgroundResource(0);
        }
        mCurrentFieldView = fieldView;
    }

    @Override
    public void init(String fragmentTag) {
        mFragmentTag = fragmentTag;
        String fieldId = getAttributeProperties().id;
        // The stored flag means read-only, so it is inverted on the next line to get editability.
        boolean isEditable = PropertyType.READONLY.get(mWorkSpaceTableModel, fieldId);
        isEditable = !isEditable;
        boolean isVisible = PropertyType.VISIBLE.get(mWorkSpaceTableModel, fieldId);
        // Editable also needs a writable current entry and a non-null, writable mValue, so
        // setValue must run before init or the field comes out read-only.
        if (isEditable) {
            isEditable = mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry != null &&
                    mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry.writable &&
                    mValue != null && mValue.writable;
        }
        setEditable(isEditable);
        setFocusable(isEditable);
        // INVISIBLE rather than GONE keeps the field's space in the layout.
        setVisibility(isVisible ? VISIBLE : INVISIBLE);
        setFieldStatusDrawable(isValid(mValue, false));
        mCurrentFieldView.setOnFocusChangeListener(this);
        mCurrentFieldView.setOnTouchListener(this);
    }

    /**
     * With a status image, a valid result hides it and an invalid one shows its drawable;
     * otherwise the status is applied as the edit text's error drawable.
     */
    public void setFieldStatusDrawable(ValidVO validVO) {
        if (mStatusImageId != 0) {
            View imageView = findViewById(mStatusImageId);
            if (imageView instanceof ImageView) {
                if (validVO.mIsValid) {
                    imageView.setVisibility(GONE);
                } else {
                    ((ImageView) imageView).setImageResource(validVO.mValidationDrawableRes);
                    imageView.setVisibility(VISIBLE);
                }
            }
        } else if(mEditText != null) {
            Drawable statusDrawable = null;
            // A resource id of 0 leaves the drawable null, so setError clears any icon shown
            // before.
            if (validVO.mValidationDrawableRes != 0) {
                statusDrawable = ContextCompat.getDrawable(getContext(), validVO.mValidationDrawableRes);
                statusDrawable.setBounds(0, 0, statusDrawable.getIntrinsicWidth(), statusDrawable.getIntrinsicHeight());
            }
            mEditText.setValidationStatus(validVO);
            mEditText.setError(null, statusDrawable);
        }
    }

    @Override
    public AttributeMetaDataParcelable getAttributeProperties() {
        return mAttributeProperties;
    }

    @Override
    public List<String> getFieldsWithRule() {
        return mFieldsWithRule;
    }

    @Override
    public void setBaseValue(T value, FieldChangeReason fieldChangeReason) {
        // A non-writable base value forces the field read-only, but a writable one never turns
        // editing back on.
        mBaseValue = value;
        if(mBaseValue != null) {
            if (!mBaseValue.writable) {
                setEditable(false);
            }
        }
    }

    @Override
    public T getBaseValue() {
        return mBaseValue;
    }

    @Override
    public void setValue(T value, FieldChangeReason fieldChangeReason) {
        mFieldChangeReason = fieldChangeReason;
        // The old value is cloned before it is replaced so the change event gets a snapshot of the
        // previous state.
        @SuppressWarnings("unchecked") T oldValue = mValue != null ? (T) mValue.clone() : null;
        mValue = value;
        // Only user changes mark the attribute for validation and notify the mask logic;
        // programmatic changes just store the value.
        if (fieldChangeReason.isUserChange()) {
            // Once VALIDATE is true, isValid no longer takes the not-yet-validated branch for this
            // attribute.
            if (!PropertyType.VALIDATE.get(mWorkSpaceTableModel, mAttributeProperties.id)) {
                PropertyType.VALIDATE.put(mWorkSpaceTableModel, mAttributeProperties.id, true);
            }
            //noinspection unchecked
            MaskEventLogicController.fireFieldValueChanged(
                    mWorkSpaceTableModel,
                    mAttributeProperties.id,
                    oldValue,
                    mValue != null ? (T) mValue.clone() : null
            );
        }
    }

    public FieldChangeReason getFieldChangeReason() {
        return mFieldChangeReason;
    }

    @Override
    public T getValue() {
        return mValue;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void handleVerification(ValidVO validVO, String fragmentTag, boolean showMessage){
        DefaultObservable.getInstance().handleVerifyInput(new VerifyEvent(this, validVO, fragmentTag, showMessage));
    }

    public void handleFieldRuleCheck(String fragmentTag, CheckFieldRuleEvent.ChangeType changeType){
        DefaultObservable.getInstance().handleFieldRuleCheck(new CheckFieldRuleEvent<>(this, getValue(), fragmentTag, changeType));
    }

    @Override
    public ValidVO isValid(T value, boolean showMessage) {
        ValidVO validVO = new ValidVO();
        validVO.mIsValid = true;
        validVO.mValidationMessage=null;
        validVO.mValidationDrawableRes = 0;
        // This check comes before AttributeType.valueOf, which throws IllegalArgumentException for
        // a _type that names no constant.
        if(mAttributeProperties._type.equals("Infoboard")){
            //nothing to do, Infobox is always valid
        }  else if (!isEditable()) {
            validVO.mIsValid = false;
            validVO.mValidationMessage = getContext().getString(R.string.error_title);
            validVO.mValidationDrawableRes = R.drawable.ic_lock;
        } else if (!AttributeType.valueOf(mAttributeProperties._type).equals(AttributeType.LOOKUP_FIELD) && !Utilities.isEmpty(mAttributeProperties.inputMask)
                && !PropertyType.REQUIRED.get(mWorkSpaceTableModel, mAttributeProperties.id)
                && value instanceof AttributeValueStringParcelable && value.value!=null
                && !value.isEmpty()
                && !Pattern.matches("(?s)" + mAttributeProperties.inputMask, (String) value.value)) {
            validVO.mIsValid = false;
            StringBuilder message = new StringBuilder();
            // The message is the mask error, then a line break and the example when there is one;
            // either part may be missing.
            if (!Utilities.isEmpty(mAttributeProperties.inputMaskError))
                message.append(mAttributeProperties.inputMaskError);
            if (!Utilities.isEmpty(mAttributeProperties.inputMaskExample)) {
                message.append("\n");
                message.append(mAttributeProperties.inputMaskExample);
            }
            validVO.mValidationMessage = message.toString();
            validVO.mValidationDrawableRes = R.drawable.ic_error;
            validVO.status = ValidVO.STATUS.ERROR;
        } else if (AttributeType.valueOf(mAttributeProperties._type).equals(AttributeType.LOOKUP_FIELD) && PropertyType.REQUIRED.get(mWorkSpaceTableModel, mAttributeProperties.id) && value!=null && (value.isEmpty()||(((AttributeValueLookupVOParcelable)value).isEmptyKey() && !mAttributeProperties.emptyKeyAllowed))) {
            validVO.mIsValid = false;
            validVO.mValidationMessage = getResources().getString(R.string.detailView_emptyRequiredFields_message);
            validVO.mValidationDrawableRes = R.drawable.ic_error;
            validVO.status = ValidVO.STATUS.ERROR;
        } else if (PropertyType.REQUIRED.get(mWorkSpaceTableModel, mAttributeProperties.id) && value != null && value.isEmpty()) {
            validVO.mIsValid = false;
            validVO.mValidationMessage = getResources().getString(R.string.detailView_emptyRequiredFields_message);
            validVO.mValidationDetailMessage = mAttributeProperties.displayName;
            validVO.mValidationDrawableRes = R.drawable.ic_error;
            validVO.status = ValidVO.STATUS.ERROR;
        } else if (!PropertyType.VALIDATE.get(mWorkSpaceTableModel, mAttributeProperties.id)) {
            validVO.mShowMessage = !showMessage;
            validVO.mIsValid = false;
            // A custom error message replaces the generic text; only the generic text gets the
            // display name as detail.
            if (Utilities.isEmpty(mAttributeProperties.errorMessage)) {
                validVO.mValidationMessage = getResources().getString(R.string.detailView_invalidFields_message);
                validVO.mValidationDetailMessage = mAttributeProperties.displayName;
            } else {
                validVO.mValidationMessage = mAttributeProperties.errorMessage;
            }
            validVO.mValidationDrawableRes = R.drawable.ic_error;
            validVO.status = getFieldChangeReason() != FieldChangeReason.USER_CHANGE?ValidVO.STATUS.INVALID:ValidVO.STATUS.ERROR;
        } else if (value != null && value.status != null && value.status.messages != null) {
            // Each status message in turn is written into the same result object.
            for (StatusMessageParcelable statusMessage : value.status.messages) {
                Utilities.convertStatusMessageToValidVO(validVO, statusMessage);
            }
        } else if (mAttributeProperties.confidential) {
            validVO.mIsValid = false;
            validVO.mValidationMessage = getContext().getString(R.string.error_title);
            validVO.mValidationDrawableRes = R.drawable.ic_invisible;
        }
        return validVO;
    }

    @Override
    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    @Override
    public boolean isEditable() {
        return mEditable;
    }

    @Override
    public void dispose() {
        mCurrentFieldView.setOnFocusChangeListener(null);
        mCurrentFieldView.setOnTouchListener(null);
    }

    @Override
    public boolean isChangedFromBaseValue() {
        // True whenever CompareAttributes finds the base value and the current value unequal.
        return ! CompareAttributes.areEqual(getBaseValue(), getValue());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the name, the editable flag and the status image id are saved, wrapped together
        // with the parent's state.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("mName", mName);
        bundle.putBoolean("mEditable", mEditable);
        bundle.putInt("imageId", mStatusImageId);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is passed to the parent unchanged.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("instanceState");
            mName = bundle.getString("mName");
            mEditable = bundle.getBoolean("mEditable");
            mStatusImageId =bundle.getInt("imageId");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Called once from create; the returned view becomes mCurrentFieldView.
     */
    protected abstract View getFieldView(int fieldHeight) ;

    public TextInputLayout getTextInputLayout(){
        return mInputLayout;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        FocusChangedEvent focusChangedEvent = new FocusChangedEvent(mAttributeProperties.id, mFragmentTag);
        DefaultObservable.getInstance().handleFocusChanged(focusChangedEvent);
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Fires only on focus loss, for an attribute in mFieldsWithRule whose value differs from
        // its base value.
        if (!hasFocus && mFieldsWithRule.contains(mAttributeProperties.id) && isChangedFromBaseValue()){
            MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel, mAttributeProperties.id, CheckFieldRuleEvent.ChangeType.ENTER);
        }
    }

    public void updateAttributeProperties(AttributeMetaDataParcelable amd) {
        // Only the error message is copied, and only for metadata with the same id; isValid then
        // shows it for not-yet-validated attributes.
        if (mAttributeProperties.id.equals(amd.id)) {
            mAttributeProperties.errorMessage = amd.errorMessage;
        }
    }

}
