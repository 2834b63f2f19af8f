/*
 * A RelativeLayout that pairs an inner field view, chosen from the attribute metadata, with an
 * optional 40dp image button on its right. create must run first: it stores the metadata,
 * workspace model and rule list, builds the inner field and adds the button. Value, validation and
 * editability calls then pass straight to the inner field, which they dereference without a null
 * check. Saving state keeps the inner field's bundle plus this layout's state, fragment tag and
 * name, and parks the metadata in the retained fragment's cache under "pk_fragmentTag_name".
 * Restoring reads that cache entry and then removes it.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.SaveStateCache;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.session.parcelable.metadata.FieldType;
import de.velnerex.crm.util.Utilities;

import java.util.List;

public abstract class FieldButtonView<T extends AbstractAttributeValueParcelable> extends RelativeLayout
        implements IFieldView<T> {
    protected String mFragmentTag;
    protected ImageButton imageButton;
    protected String name;
    protected AbstractFieldView field;
    protected AttributeMetaDataParcelable attributeProperties;
    protected WorkSpaceTableModelParcelable mWorkSpaceTableModel;
    protected List<String> mFieldsWithRule;

    public FieldButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldButtonView(final Context context) {
        super(context);
    }

    public FieldButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void create(AttributeMetaDataParcelable properties,
                       WorkSpaceTableModelParcelable workSpaceTableModelParcelable,
                       List<String> fieldsWithRule) {
        mWorkSpaceTableModel = workSpaceTableModelParcelable;
        attributeProperties = properties;
        mFieldsWithRule = fieldsWithRule;
        // The name is set before the inner field is built, because the field's own name is derived
        // from it as name + "_field".
        setName(properties.id);

        // Any non-null mask type other than DEFAULT always gets a plain FieldTextView, whatever
        // _type says. Otherwise valueOf throws if _type is not the name of an AttributeType
        // constant.
        if (properties.fieldMaskType != null && !properties.fieldMaskType.equals(FieldType.DEFAULT.name())) {
            field = new FieldTextView(getContext());
        } else {
            switch (AttributeType.valueOf(properties._type)) {
                case LONG_TEXT_FIELD:
                    field = new FieldLongView(getContext());
                    break;
                case INTEGER_TEXT_FIELD:
                    field = new FieldIntegerView(getContext());
                    break;
                default:
                    field = new FieldTextView(getContext());
                    break;
            }
        }
        field.setName(name + "_field");
        field.create(properties, workSpaceTableModelParcelable, fieldsWithRule);
        // The inner field's id comes from this layout's name, and the button's id from name +
        // "_button", so ids differ per attribute name.
        field.setId(Utilities.generateViewId(getName()));
        // The button id is generated before the button exists so that the field's LEFT_OF rule can
        // refer to it.
        final int id = Utilities.generateViewId(name + "_button");

        final LayoutParams fieldParams = new LayoutParams(initFieldWidth(properties), LayoutParams.WRAP_CONTENT);

        // With the default WRAP_CONTENT width the field is pinned to the left edge and stops at
        // the button. A subclass that returns a fixed width gets no rules here, and the button is
        // anchored right of the field instead.
        if (fieldParams.width == LayoutParams.WRAP_CONTENT) {
            fieldParams.addRule(LEFT_OF, id);
            fieldParams.addRule(ALIGN_PARENT_LEFT);
        }

        field.setLayoutParams(fieldParams);

        addView(field);

        // The drawable name is built from the subclass's type; for example, a type "date" gives
        // "ic_date", or "ic_date_greyed" for a read-only CODE_FIELD mask.
        String drawableName = "ic_" + getFieldType();

        if (AttributeType.CODE_FIELD.name().equals(properties.fieldMaskType) && (properties.readOnlyApp || properties.readOnly)) {
            drawableName += "_greyed";
        }

        // getIdentifier returns 0 when no drawable has that name. In that case no button is added
        // and getButton returns null.
        int resId = getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());

        if (resId != 0) {
            imageButton = new ImageButton(getContext(), null, android.R.attr.borderlessButtonStyle);

            imageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
            imageButton.setId(id);

            final LayoutParams buttonParams = new LayoutParams(
                    Utilities.dp2px(getContext(), 40),
                    Utilities.dp2px(getContext(), 40));

            // This mirrors the field rule above: the button sits at the right edge when the field
            // wraps, and follows the field when it has a fixed width.
            if (fieldParams.width == LayoutParams.WRAP_CONTENT) {
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                buttonParams.addRule(RIGHT_OF, field.getId());
            }

            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            imageButton.setLayoutParams(buttonParams);

            addView(imageButton);
        }
    }

    @Override
    public void init(final String fragmentTag) {
        mFragmentTag = fragmentTag;

        if (field != null) {
            field.init(mFragmentTag);
        }

        // INVISIBLE rather than GONE, so a hidden attribute still keeps its space in the
        // surrounding layout.
        setVisibility(PropertyType.VISIBLE.get(mWorkSpaceTableModel, getAttributeProperties().id) ? VISIBLE : INVISIBLE);
    }

    /**
     * This is the hook for subclasses to give the field a fixed width. Any value other than
     * WRAP_CONTENT changes how both views are anchored in create.
     */
    public int initFieldWidth(AttributeMetaDataParcelable properties) {
        return LayoutParams.WRAP_CONTENT;
    }

    public abstract String getFieldType();

    @Override
    public AttributeMetaDataParcelable getAttributeProperties() {
        return attributeProperties;
    }

    @Override
    public List<String> getFieldsWithRule() {
        return mFieldsWithRule;
    }

    @Override
    public void dispose() {
        if (field != null) {
            field.dispose();
        }
    }

    @Override
    public void setBaseValue(final T value, final FieldChangeReason reason) {
        field.setBaseValue(value, reason);
    }

    @Override
    public T getBaseValue() {
        // This is an unchecked cast of the inner field's raw value to this view's value type.
        return (T) field.getBaseValue();
    }


    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isChangedFromBaseValue() {
        return field.isChangedFromBaseValue();
    }

    @Override
    public void setValue(final T value, final FieldChangeReason reason) {
        field.setValue(value, reason);
    }

    @Override
    public T getValue() {
        return (T) field.getValue();
    }

    @Override
    public ValidVO isValid(T valueToValidate, boolean checkMandatoryFalse) {
        return field.isValid(valueToValidate, checkMandatoryFalse);
    }

    @Override
    public void setEditable(final boolean editable) {
        field.setEditable(editable);
    }

    @Override
    public boolean isEditable() {
        return field.isEditable();
    }

    public ImageButton getButton() {
        return imageButton;
    }

    public AbstractFieldView getFieldView() {
        return field;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Non-Bundle state is dropped entirely, including the superclass's state.
        if (!(state instanceof Bundle)) {
            return;
        }

        // The inner field restores from the same bundle it produced in onSaveInstanceState, before
        // this layout reads its own keys.
        field.onRestoreInstanceState(state);

        final Bundle bundle = (Bundle) state;
        final Parcelable superState = bundle.getParcelable("instanceState");

        if (getContext() instanceof CursorMainActivity) {
            final RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext()).getSupportFragmentManager()
                    .findFragmentByTag("RETAINED_FRAGMENT_MAIN");

            // The key must match the one built in onSaveInstanceState. It uses the name as it
            // stood before the bundle's name is applied below.
            final String key = mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry.pk
                    + "_" + mWorkSpaceTableModel.fragmentTag + "_" + name;
            final SaveStateCache saveStateParcelableCacheAccessor = new SaveStateParcelableCacheAccessor<>(retainedFragment).getCache();
            final AttributeMetaDataParcelable cachedProperties = (AttributeMetaDataParcelable) saveStateParcelableCacheAccessor.get(key);
            if (cachedProperties != null) {
                attributeProperties = cachedProperties;
            }

            // The entry is cleared whether or not it was found, so a later restore without a new
            // save keeps the current metadata.
            saveStateParcelableCacheAccessor.clearCacheEntry(key);
        }

        mFragmentTag = bundle.getString("fragmentTag");
        name = bundle.getString("name");

        super.onRestoreInstanceState(superState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The inner field's state must be a Bundle. This layout adds its keys "instanceState",
        // "fragmentTag" and "name" to that same bundle, so they share one key space with the
        // field's keys.
        final Bundle bundle = (Bundle) field.onSaveInstanceState();

        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        // The metadata goes into the retained fragment's cache rather than into the bundle. It is
        // only kept when the context is a CursorMainActivity.
        if (getContext() instanceof CursorMainActivity) {
            final RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext()).getSupportFragmentManager()
                    .findFragmentByTag("RETAINED_FRAGMENT_MAIN");
            final SaveStateCache saveStateParcelableCacheAccessor = new SaveStateParcelableCacheAccessor<>(retainedFragment).getCache();

            final String key = mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry.pk
                    + "_" + mWorkSpaceTableModel.fragmentTag + "_" + name;

            saveStateParcelableCacheAccessor.put(key, attributeProperties);
        }

        bundle.putString("fragmentTag", mFragmentTag);
        bundle.putString("name", name);

        return bundle;
    }
}
