/*
 * Shows a lookup attribute as a key field from the base class, with a read-only description field
 * to its right and an optional symbol image between them. create builds the child views once; init
 * attaches listeners according to editability, and dispose removes them. setValue copies key,
 * description and pk from the lookup value into the views and redraws the symbol. Typing in the
 * key field arms a DelayTimer that later fires a VALIDATION lookup event, while leaving the field
 * validates at once. Clicks on the button or the description send lookup events through
 * DefaultObservable, and instance state keeps the link flag and symbol bitmap across recreation.
 */
package de.velnerex.crm.module.entity.field;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupSymbolParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class FieldSplittedLookupView extends FieldButtonView<AttributeValueLookupVOParcelable>
        implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    /**
     * Shows the lookup description; it takes no keyboard input and only reacts to clicks, which
     * open the linked record when the link is enabled.
     */
    private AppCompatEditText splittedField;
    /**
     * Primary key of the current lookup value, set by setValue; while isEmptyKey reports it empty,
     * setSplittedFieldEditable leaves the description unstyled and without a click listener.
     */
    private String mLookupPk;
    /**
     * Whether the description acts as a link; saved in instance state and reapplied by init.
     */
    private boolean mLinkLookupable;
    private ImageView mSymbolImage;
    /**
     * Last symbol bitmap, kept so init and state restore can redraw it without rebuilding it;
     * setValue clears it for an empty value.
     */
    private Bitmap mSymbolBitmap;
    /**
     * Set by onTextChanged and consumed by afterTextChanged, so one edit arms the validation timer
     * once; cleared when focus leaves.
     */
    private boolean startTimer;
    /**
     * Pending validation timer, or null; stopDelayTimer cancels it and drops the reference.
     */
    private DelayTimer validationDelayTimer;
    /**
     * Side length of the symbol view and of the colored circle: 20 dp converted to pixels.
     */
    private final int mSymbolSize = Utilities.dp2px(getContext(), 20);

    public FieldSplittedLookupView(Context context) {
        super(context);
    }

    public FieldSplittedLookupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FieldSplittedLookupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before init and setValue, which use the views built here. It adds children to the
     * RelativeLayout after super.create has placed imageButton and the key field, chaining them
     * left to right: button, then symbol if shown, then description, each bottom-aligned.
     */
    @Override
    public void create(AttributeMetaDataParcelable attributeProperties, WorkSpaceTableModelParcelable workSpaceTableModel, List<String> mFieldsWithRule) {
        super.create(attributeProperties, workSpaceTableModel, mFieldsWithRule);
        splittedField = new AppCompatEditText(getContext());
        splittedField.setEnabled(true);
        splittedField.setClickable(true);
        // Not focusable and TYPE_NULL, so a tap never opens a keyboard; together with clickable
        // the view serves only as a click target.
        splittedField.setFocusable(false);
        splittedField.setFocusableInTouchMode(false);
        splittedField.setInputType(InputType.TYPE_NULL);
        splittedField.setSingleLine(true);
        splittedField.setEllipsize(TextUtils.TruncateAt.END);
        splittedField.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        splittedField.setGravity(Gravity.BOTTOM);
        splittedField.setBackgroundResource(0);
        field.mEditText.setGravity(Gravity.BOTTOM);
        splittedField.setId(Utilities.generateViewId(name + "_" + "splittedField"));
        int minHeight = AbstractFieldView.getViewHeight(getContext(), attributeProperties.fieldHeight);
        // MATCH_PARENT fills the rest of the row; a width of 0 hides the description when
        // descriptionFieldVisible is false.
        RelativeLayout.LayoutParams splitParams = new RelativeLayout.LayoutParams(initSplittedFieldWidth(attributeProperties), minHeight);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        // The symbol sits between button and description, so the description anchors to the symbol
        // instead of the button.
        if (attributeProperties.displayLookupSymbol) {
            mSymbolImage = new ImageView(getContext());
            RelativeLayout.LayoutParams symbolParams = new RelativeLayout.LayoutParams(mSymbolSize, minHeight);
            symbolParams.addRule(RelativeLayout.RIGHT_OF, imageButton.getId());
            symbolParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            symbolParams.setMargins(0, 0, Utilities.dp2px(getContext(), 6), 0);
            mSymbolImage.setId(Utilities.generateViewId(name + "symbol_image"));
            addView(mSymbolImage, symbolParams);
            splitParams.addRule(RelativeLayout.RIGHT_OF, mSymbolImage.getId());
        } else {
            splitParams.addRule(RelativeLayout.RIGHT_OF, imageButton.getId());
        }
        // With the key field hidden, a small grey label with the display name goes top-left, and
        // the description aligns its bottom with that label.
        if (!attributeProperties.keyFieldVisible) {
            TextView fieldTextView = new TextView(getContext());
            fieldTextView.setFocusable(false);
            fieldTextView.setClickable(true);
            fieldTextView.setFocusableInTouchMode(false);
            fieldTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_little_smaller));
            fieldTextView.setTextColor(getResources().getColor(R.color.color_grey, null));
            fieldTextView.setGravity(Gravity.CENTER_VERTICAL);
            fieldTextView.setSingleLine();
            fieldTextView.setEllipsize(TextUtils.TruncateAt.END);
            fieldTextView.setId(Utilities.generateViewId("fieldTextView" + (minHeight)));
            fieldTextView.setPadding(Utilities.dp2px(getContext(), 6), 0, 0, 0);
            fieldTextView.setText(attributeProperties.displayName);
            RelativeLayout.LayoutParams fieldTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utilities.dp2px(getContext(), 14));
            fieldTextLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fieldTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            fieldTextView.setId(Utilities.generateViewId(name + "key_invisible_displayname"));
            addView(fieldTextView, fieldTextLayout);
            splitParams.addRule(RelativeLayout.ALIGN_BOTTOM, fieldTextView.getId());
        }
        splitParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        splittedField.setLayoutParams(splitParams);
        addView(splittedField);
    }

    /**
     * Needs the context to be a CursorMainActivity that holds the retained fragment under this
     * tag; the availability check itself is done by EntityMetaDataLogicController.
     */
    private boolean isValidLookupEntity() {
        RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext())
                .getSupportFragmentManager()
                .findFragmentByTag("RETAINED_FRAGMENT_MAIN");
        return EntityMetaDataLogicController.isAvailable(attributeProperties.lookupEntity, retainedFragment);
    }

    /**
     * Counts as changed only when a base value exists and does not equal the current value; a null
     * base value is always reported as unchanged.
     */
    @Override
    public boolean isChangedFromBaseValue() {
        return getBaseValue() != null && !(getBaseValue() != null && getBaseValue().equals(getValue()));
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
    }

    /**
     * Stores the flag even when nothing can be styled yet, so init can reapply it later. With a
     * non-empty pk, an editable link gets this click listener and indigo text; otherwise the text
     * is black when the field is editable and grey when it is not.
     */
    public void setSplittedFieldEditable(boolean editable) {
        mLinkLookupable = editable;
        if (splittedField != null && !AttributeValueLookupVOParcelable.isEmptyKey(mLookupPk)) {
            splittedField.setOnClickListener(editable ? this : null);
            splittedField.setTextColor(ContextCompat.getColor(getContext(), (editable
                    ? R.color.color_indigo_400 : (isEditable() ? R.color.black : R.color.color_grey))));
        }
    }

    /**
     * Reapplies the link state first. Only when editable does it attach this view as text watcher
     * and focus listener of a visible key field; removing before adding keeps repeated init calls
     * from registering the watcher twice.
     */
    @Override
    public void init(String tag) {
        super.init(tag);
        setSplittedFieldEditable(mLinkLookupable);
        if (isEditable()) {
            if (attributeProperties.keyFieldVisible) {
                getFieldTextView().mEditText.removeTextChangedListener(this);
                getFieldTextView().mEditText.addTextChangedListener(this);
                getFieldTextView().mEditText.setOnFocusChangeListener(this);
                getFieldTextView().mEditText.setSelectAllOnFocus(true);
            }
            imageButton.setOnClickListener(this);
        }
        // Redraws a symbol kept from restored state or from an earlier setValue.
        if (mSymbolBitmap != null) {
            mSymbolImage.setImageBitmap(mSymbolBitmap);
        }
    }

    /**
     * Undoes the listeners from init and cancels a pending validation, so a disposed field sends
     * no lookup event.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (getAttributeProperties() != null && attributeProperties.keyFieldVisible) {
            getFieldTextView().mEditText.removeTextChangedListener(this);
            getFieldTextView().mEditText.setOnFocusChangeListener(null);
            stopDelayTimer();
        }
        imageButton.setOnClickListener(null);
        if (splittedField != null) {
            splittedField.setOnClickListener(null);
        }
    }

    @Override
    public String getFieldType() {
        return AttributeType.LOOKUP_FIELD.name().toLowerCase();
    }

    private int initSplittedFieldWidth(AttributeMetaDataParcelable attributeProperties) {
        return attributeProperties.descriptionFieldVisible ? RelativeLayout.LayoutParams.MATCH_PARENT : 0;
    }

    /**
     * Key field width is 132 dp by default and WRAP_CONTENT when largeKeyField is set; only
     * without largeKeyField does a hidden key field get width 0.
     */
    @Override
    public int initFieldWidth(AttributeMetaDataParcelable attributeProperties) {
        int keyFieldWidth = Utilities.dp2px(getContext(), 132);
        if (attributeProperties.largeKeyField) {
            keyFieldWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            if (!attributeProperties.keyFieldVisible)
                keyFieldWidth = 0;
        }
        return keyFieldWidth;
    }

    /**
     * A null value, or one without an inner value, is replaced by a new writable, readable lookup
     * whose pk comes from handleLookupPk, so the base class never stores null here. The views then
     * show an empty key and description, and mLookupPk becomes "" because the locals keep their
     * defaults.
     */
    @Override
    public void setValue(AttributeValueLookupVOParcelable value, FieldChangeReason changeReason) {
        String key = "";
        String description = "";
        String pk = "";
        if (value != null && value.value != null) {
            // Missing key or description become "" and a missing pk stays "", so the views never
            // receive null.
            key = ((LookupVOParcelable) value.value).key != null ? ((LookupVOParcelable) value.value).key : "";
            description = ((LookupVOParcelable) value.value).description != null ? ((LookupVOParcelable) value.value).description : "";
            pk = ((LookupVOParcelable) value.value).pk != null ? ((LookupVOParcelable) value.value).pk : pk;
        } else {
            // no value: fall back to an empty lookup value
            value = new AttributeValueLookupVOParcelable();
            value.value = new LookupVOParcelable();
            ((LookupVOParcelable) value.value).pk = AttributeContainerLogicController.handleLookupPk(attributeProperties);
            ((LookupVOParcelable) value.value).key = "";
            ((LookupVOParcelable) value.value).description = "";
            value.writable = true;
            value.readable = true;
            mSymbolBitmap = null;
        }
        super.setValue(value, changeReason);
        getFieldTextView().mEditText.setText(key, changeReason, this, field);
        // Selects the whole key; the min keeps the end inside the edit text, e.g. key "ABC" with
        // an edit text of length 2 selects 0 to 2.
        int endSelection = Math.min(key.length(), getFieldTextView().mEditText.length());
        getFieldTextView().mEditText.setSelection(0, endSelection);
        splittedField.setText(description);
        mLookupPk = pk;
        if (attributeProperties.displayLookupSymbol) {
            setSymbol(value);
        }
        // Only user changes to fields listed in mFieldsWithRule fire a rule check, so values
        // loaded by code do not rerun rules.
        if (changeReason.isUserChange() && mFieldsWithRule
                .contains(attributeProperties.id)) {
            MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel,
                    attributeProperties.id,
                    CheckFieldRuleEvent.ChangeType.LOOKUP);
        }
        // Cancels any pending validation, since the key now belongs to the value just set.
        stopDelayTimer();
    }

    /**
     * COLOR_CODE parses the stored color string into a filled circle; IMAGE_ID resolves the id
     * through MetaDataLogicController and loads that image. Any other type, a missing symbol or an
     * unresolved image falls back to the circle_symbol drawable, so the symbol view always gets a
     * bitmap. Does nothing when create added no symbol view.
     */
    private void setSymbol(AttributeValueLookupVOParcelable value) {
        if (mSymbolImage != null) {
            mSymbolBitmap = null;
            if (value.value != null && ((LookupVOParcelable) value.value).symbol != null) {
                if (((LookupVOParcelable) value.value).symbol.type
                        == LookupSymbolParcelable.LookupSymbolType.COLOR_CODE) {
                    String color = ((LookupVOParcelable) value.value).symbol.data
                            .get(LookupSymbolParcelable.LookupSymbolType.COLOR_CODE.toString()).toString();
                    mSymbolBitmap = Utilities.createColoredCircleBitmap(mSymbolSize, mSymbolSize, Color.parseColor(color));
                } else if (((LookupVOParcelable) value.value).symbol.type
                        == LookupSymbolParcelable.LookupSymbolType.IMAGE_ID) {
                    String imageId = ((LookupVOParcelable) value.value).symbol.data
                            .get(LookupSymbolParcelable.LookupSymbolType.IMAGE_ID.toString()).toString();
                    String resolvedId = MetaDataLogicController.resolveValue(imageId);
                    if (!Utilities.isEmpty(resolvedId)) {
                        mSymbolBitmap = Utilities.getImageAsBitmap(resolvedId);
                    }
                }
            }
            if (mSymbolBitmap == null) {
                mSymbolBitmap = Utilities.getBitmap(getContext(), R.drawable.circle_symbol);
            }
            mSymbolImage.setImageBitmap(mSymbolBitmap);
        }
    }

    /**
     * Fills a missing pk with the same default that setValue gives an empty value; this changes
     * the passed object itself.
     */
    @Override
    public void setBaseValue(AttributeValueLookupVOParcelable baseValue, FieldChangeReason changeReason) {
        if (baseValue != null && baseValue.value != null) {
            ((LookupVOParcelable) baseValue.value).pk = ((LookupVOParcelable) baseValue.value).pk != null
                    ? ((LookupVOParcelable) baseValue.value).pk : AttributeContainerLogicController.handleLookupPk(attributeProperties);
        }
        super.setBaseValue(baseValue, changeReason);
    }

    /**
     * The button starts a search, as LOOKUP_ENTITY when isLookupEntity accepts the lookup entity
     * and as plain LOOKUP otherwise. The description opens the linked record only for a non-empty
     * value whose entity is available: the current value becomes the single item of a result
     * container sent as LOOKUP_LINKED_ENTITY.
     */
    @Override
    public void onClick(View v) {
        if (v == imageButton) {
            DefaultObservable.getInstance()
                    .handleLookup(new LookupEvent(attributeProperties.id,
                            AttributeValueLookupVOParcelable.isLookupEntity(attributeProperties.lookupEntity)
                                    ? LookupEvent.Kind.LOOKUP_ENTITY : LookupEvent.Kind.LOOKUP, false, mFragmentTag));
        } else if (v == splittedField && getValue() != null && !getValue().isEmpty() &&
                isValidLookupEntity()) {
            LookupResultContainerParcelable mLookupResultContainerParcelable = new LookupResultContainerParcelable();
            mLookupResultContainerParcelable.items = new ArrayList<>();
            LookupSelectItemParcelable mLookupSelectItemParcelable = new LookupSelectItemParcelable();
            mLookupSelectItemParcelable.lookupValue = getValue();
            mLookupResultContainerParcelable.items.add(mLookupSelectItemParcelable);
            DefaultObservable.getInstance()
                    .handleLookup(new LookupEvent(attributeProperties.id, mLookupResultContainerParcelable,
                            LookupEvent.Kind.LOOKUP_LINKED_ENTITY, false, mFragmentTag));
        }
    }

    /**
     * Acts only when focus leaves. It cancels the typing timer and validates at once (flag true)
     * when Utilities.isReachable passes and the typed text differs from the stored key or the pk
     * is empty. With no value at all it sends a LOOKUP_RESULT holding one item whose lookup value
     * is null; an existing value without reachability sends nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            startTimer = false;
            stopDelayTimer();
            AttributeValueLookupVOParcelable fieldValue = getValue();
            if (fieldValue != null && fieldValue.value != null
                    && Utilities.isReachable((Activity) splittedField.getContext())) {
                if (!getFieldTextView().mEditText.getText().toString().equals((
                        (LookupVOParcelable) fieldValue.value).key)
                        || Utilities.isEmpty(((LookupVOParcelable) fieldValue.value).pk)) {
                    DefaultObservable.getInstance()
                            .handleLookup(new LookupEvent(attributeProperties.id, LookupEvent.Kind.VALIDATION, true, mFragmentTag));
                }
            } else if (fieldValue == null) {
                LookupResultContainerParcelable mLookupResultContainerParcelable = new LookupResultContainerParcelable();
                mLookupResultContainerParcelable.items = new ArrayList<>();
                LookupSelectItemParcelable mLookupSelectItemParcelable = new LookupSelectItemParcelable();
                mLookupSelectItemParcelable.lookupValue = null;
                mLookupResultContainerParcelable.items.add(mLookupSelectItemParcelable);
                DefaultObservable.getInstance()
                        .handleLookup(new LookupEvent(attributeProperties.id, mLookupResultContainerParcelable, LookupEvent.Kind.LOOKUP_RESULT, true, mFragmentTag));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        startTimer = true;
    }

    /**
     * The timer starts only for an edit that leaves non-empty text, so clearing the field sends no
     * validation.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (startTimer && s != null && !s.toString().equals("")) {
            startDelayTimer();
            startTimer = false;
        }
    }

    /**
     * Replaces any pending timer. The comparison is made when the timer is armed, not when it
     * fires, so typing "AB" back to a stored key "AB" schedules a task that sends nothing. A task
     * that does send uses flag false, unlike the immediate validation on focus loss.
     */
    void startDelayTimer() {
        stopDelayTimer();
        // only validate when the typed key differs from the current value
        boolean doHandleLookup = getValue() == null || ((AttributeValueLookupVOParcelable) getValue()).value == null ||
                !getFieldTextView().mEditText.getText().toString().equals(((LookupVOParcelable) ((AttributeValueLookupVOParcelable) getValue()).value).key);
        validationDelayTimer = new DelayTimer(getContext());
        validationDelayTimer.startDelayTimer(getName(),
                new TimerTask() {

                    @Override
                    public void run() {
                        if (doHandleLookup) {
                            DefaultObservable.getInstance()
                                    .handleLookup(new LookupEvent(attributeProperties.id, LookupEvent.Kind.VALIDATION, false, mFragmentTag));
                        }
                    }
                });

    }

    /**
     * Does nothing when no timer is pending, so it can be called from setValue, dispose and focus
     * handling alike.
     */
    public void stopDelayTimer() {
        if (validationDelayTimer != null) {
            validationDelayTimer.stopDelayClickTimer();
            validationDelayTimer = null;
        }
    }

    /**
     * Returns null when the base class field is no FieldTextView; the methods above use the result
     * without a null check and so rely on it being one.
     */
    public FieldTextView getFieldTextView() {
        if (field instanceof FieldTextView) {
            return (FieldTextView) field;
        } else {
            return null;
        }
    }

    /**
     * Reads the bundle written by onSaveInstanceState under the same keys and passes the inner
     * state to the superclass. init runs even when the state is no Bundle, reattaching listeners
     * and redrawing a restored symbol.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable mainView = bundle.getParcelable("instanceState");
            mLinkLookupable = bundle.getBoolean("linkLookup");
            mSymbolBitmap = bundle.getParcelable("symbol");
            super.onRestoreInstanceState(mainView);
        }
        init(mFragmentTag);
    }

    /**
     * Wraps the superclass state together with the link flag and, if present, the symbol bitmap;
     * the keys must match those read in onRestoreInstanceState.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable parcelable = super.onSaveInstanceState();
        bundle.putParcelable("instanceState", parcelable);
        bundle.putBoolean("linkLookup", mLinkLookupable);
        if (mSymbolBitmap != null) {
            bundle.putParcelable("symbol", mSymbolBitmap);
        }
        return bundle;
    }
}
