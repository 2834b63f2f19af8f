/*
 * Builds a location field row that shows the latitude, longitude and optional height of the
 * current entry, with buttons to clear the field, open a map and capture the device location.
 * getFieldView reads the values through getLocationDisplayText and seeds mValue. setValue and
 * clearValue find the display text again by the tag mLatField + "_txt" and rebind the map button
 * to the current address. updateValue formats new coordinates and writes them back into the
 * decimal fields named by mLatField, mLngField and mHgtField through setValueToReferenceField. An
 * empty location is held as the literal "null, null", or "null, null, null" when a height field is
 * set.
 */
package de.velnerex.crm.module.entity.field;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.circumSearch.LocationUtilities;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

public class FieldMarkLocationView extends AbstractFieldView<AttributeValueStringParcelable> {

    /**
     * Keys of the latitude, longitude and height attributes in the entry's value map, also used as
     * view tags of the decimal fields. A null mHgtField means no height part, which changes the
     * placeholder and the address trimming in setValue.
     */
    public String mLatField;
    public String mLngField;
    public String mHgtField;
    /**
     * Only the four-argument constructor sets this and the three field keys; handleNewLocation
     * casts it to CursorMainActivity.
     */
    private Context mContext;
    /**
     * Rebuilt by each getFieldView call; setValue and clearValue replace its click listener so the
     * map opens at the current address.
     */
    private ImageView mMapImageView;

    public FieldMarkLocationView(Context context, String latField, String lngField, String hgtField)
    {
        super(context);
        mLatField = latField;
        mLngField = lngField;
        mHgtField = hgtField;
        mContext = context;
    }

    public FieldMarkLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldMarkLocationView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getFieldView(int rowIndex)
    {
        // The map address is built without the height and the display text with it. For example,
        // with formatted values A, B and C, address becomes "A, B" and displayTxt becomes "A, B,
        // C". Both stay "" unless latitude and longitude keys are set.
        String address = "";
        if (!Utilities.isEmpty(mLatField) && !Utilities.isEmpty(mLngField)) {
            address = getLocationDisplayText(false);
        }
        String displayTxt = "";
        if (!Utilities.isEmpty(mLatField) && !Utilities.isEmpty(mLngField)) {
            displayTxt = getLocationDisplayText(true);
        }

        // create a view-group to include all the logic of this field
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        // ids are derived from a name plus rowIndex so that each row's views can be referenced by
        // ConstraintSet.connect.
        constraintLayout.setId(Utilities.generateViewId("constraintLayout" + rowIndex));

        // delete view
        ImageView deleteView = new ImageView(getContext());
        deleteView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        deleteView.setClickable(true);
        deleteView.setFocusable(false);
        deleteView.setFocusableInTouchMode(false);
        deleteView.setId(Utilities.generateViewId("fieldDeleteImageView" + rowIndex));
        Drawable deleteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete);
        deleteView.setImageDrawable(deleteDrawable);
        ConstraintLayout.LayoutParams flDeleteParams = new ConstraintLayout.LayoutParams(Utilities.dp2px(getContext(), 24), Utilities.dp2px(getContext(), 24));
        deleteView.setLayoutParams(flDeleteParams);
        // Clearing empties the text, resets mValue to the placeholder and blanks the referenced
        // decimal fields.
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearValue();
            }
        });
        constraintLayout.addView(deleteView, flDeleteParams);
        // The set is cloned only after the view has been added, because clone captures the
        // children present at that moment. Top plus bottom anchoring centres the icon vertically,
        // and RIGHT pins it to the parent's right edge.
        ConstraintSet cSet = new ConstraintSet();
        cSet.clone(constraintLayout);
        cSet.connect(deleteView.getId(), ConstraintSet.RIGHT,  constraintLayout.getId(), ConstraintSet.RIGHT, Utilities.dp2px(getContext(), 0));
        cSet.connect(deleteView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        cSet.connect(deleteView.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);
        cSet.applyTo(constraintLayout);

        // map view
        mMapImageView = new ImageView(getContext());
        mMapImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mMapImageView.setClickable(true);
        mMapImageView.setFocusable(false);
        mMapImageView.setFocusableInTouchMode(false);
        mMapImageView.setId(Utilities.generateViewId("fieldMapImageView" + rowIndex));

        Drawable imageDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_location_field);
        mMapImageView.setImageDrawable(imageDrawable);
        // The icon is sized to the drawable's intrinsic size rather than to a fixed dp value.
        ConstraintLayout.LayoutParams flParams = new ConstraintLayout.LayoutParams(imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
        mMapImageView.setLayoutParams(flParams);
        // A separate copy is needed because address is reassigned above, and an anonymous class
        // may only capture effectively final locals. This binding holds the address seen when the
        // row was built; setValue rebinds it later.
        String finalAddress = address;
        mMapImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.startMapIntent(getContext(), finalAddress);
            }
        });
        constraintLayout.addView(mMapImageView, flParams);

        cSet = new ConstraintSet();
        cSet.clone(constraintLayout);
        // Icons chain right to left: delete at the edge, the map 16dp left of it, and the mark
        // icon 16dp left of the map.
        cSet.connect(mMapImageView.getId(), ConstraintSet.RIGHT,  deleteView.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 16));
        cSet.connect(mMapImageView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        cSet.connect(mMapImageView.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);
        cSet.applyTo(constraintLayout);

        // mark view
        ImageView markImageView = new ImageView(getContext());
        markImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        markImageView.setClickable(true);
        markImageView.setFocusable(false);
        markImageView.setFocusableInTouchMode(false);
        markImageView.setId(Utilities.generateViewId("fieldMarkImageView" + rowIndex));
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mark_location);
        markImageView.setImageDrawable(drawable);
        ConstraintLayout.LayoutParams flParams2 = new ConstraintLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        markImageView.setLayoutParams(flParams2);
        markImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNewLocation();
            }
        });
        constraintLayout.addView(markImageView, flParams2);

        cSet = new ConstraintSet();
        cSet.clone(constraintLayout);
        cSet.connect(markImageView.getId(), ConstraintSet.RIGHT,  mMapImageView.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 16));
        cSet.connect(markImageView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        cSet.connect(markImageView.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);
        cSet.applyTo(constraintLayout);

        // title view
        AppCompatEditText titleView = new AppCompatEditText(getContext());
        // A disabled, non-focusable EditText with TYPE_NULL serves as a read-only display. Its tag
        // is the only way clearValue and setValue find it again.
        titleView.setEnabled(false);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setInputType(InputType.TYPE_NULL);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.BOTTOM);
        titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        titleView.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.color_grey));
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_grey));
        titleView.setTag(mLatField + "_txt");
        titleView.setId(Utilities.generateViewId("fieldTitleView" + rowIndex));

        mValue = new AttributeValueStringParcelable();
        titleView.setText(displayTxt);
        // With no stored location, the value is set to the placeholder string instead of "", so
        // setValue later recognises it as empty.
        mValue.value = Utilities.isEmpty(displayTxt) ? (mHgtField != null ? "null, null, null" : "null, null") : displayTxt;
        setBaseValue(mValue, FieldChangeReason.INITIAL_CHANGE);

        // A width of 0 together with left and right constraints makes the text fill the space
        // between the parent's left edge and the mark icon.
        ConstraintLayout.LayoutParams flParamsTitle = new ConstraintLayout.LayoutParams(Utilities.dp2px(getContext(), 0), getViewHeight(getContext(), rowIndex));
        titleView.setLayoutParams(flParamsTitle);
        constraintLayout.addView(titleView, flParamsTitle);

        cSet = new ConstraintSet();
        cSet.clone(constraintLayout);
        cSet.connect(titleView.getId(), ConstraintSet.LEFT,  constraintLayout.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 0));
        cSet.connect(titleView.getId(), ConstraintSet.RIGHT, markImageView.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 16));
        cSet.connect(titleView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        cSet.applyTo(constraintLayout);

        ConstraintLayout.LayoutParams clParams = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        constraintLayout.setLayoutParams(clParams);

        return constraintLayout;
    }

    /**
     * Writing 0 to the referenced fields makes setValueToReferenceField send an empty decimal
     * value. This assumes getFieldView has already created mValue and mMapImageView.
     */
    private void clearValue() {
        // The search runs over the whole root view, so the mLatField + "_txt" tag has to be unique
        // within the window.
        AppCompatEditText tv = (AppCompatEditText)getRootView().findViewWithTag(mLatField + "_txt");
        tv.setText("");

        mValue.value = mHgtField != null ? "null, null, null" : "null, null";
        bindMapClickWithoutAddress();
        setValueToReferenceField(mLatField, 0d);
        setValueToReferenceField(mLngField, 0d);
        if (mHgtField != null)
            setValueToReferenceField(mHgtField, 0d);
    }

    /**
     * The placeholder is no address, so the map click opens the map without one.
     */
    private void bindMapClickWithoutAddress() {
        mMapImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.startMapIntent(getContext(), "");
            }
        });
    }

    @Override
    public void init(String tag) {
        super.init(tag);
    }

    @Override
    public AttributeMetaDataParcelable getAttributeProperties() {
        return mAttributeProperties;
    }

    @Override
    public void setValue(AttributeValueStringParcelable value, FieldChangeReason reason) {
        // A value equal to the placeholder is treated as empty. value.value must be non-null,
        // because equals is called on it.
        AppCompatEditText tv = getRootView().findViewWithTag(mLatField + "_txt");
        String v = mHgtField != null ? "null, null, null" : "null, null";
        if (!value.value.equals(v)) {
            tv.setText(value.value);
            // The caller's object is adopted as mValue, not copied.
            mValue = value;

            mMapImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a height field, everything from the last comma on is cut off, so "A, B,
                    // C" opens the map at "A, B". Without one, the whole text is used.
                    String address = value.value;
                    if (mHgtField != null)
                        address = address.substring(0, address.lastIndexOf(","));

                    Utilities.startMapIntent(getContext(), address);
                }
            });
        } else {
            tv.setText("");
            // The existing object is kept, and only its text is reset to the placeholder.
            if (mValue != null) mValue.value = v;
            bindMapClickWithoutAddress();
        }
    }

    /**
     * Does nothing unless both latitude and longitude keys are set. Each part is formatted against
     * its own field key. The height is written to its field before setValue, and latitude and
     * longitude after it, all with reason USER_CHANGE.
     */
    public void updateValue(double latVal, double lngVal, double hgtVal) {
        if (!Utilities.isEmpty(mLatField) && !Utilities.isEmpty(mLngField)) {
            AttributeValueStringParcelable val = new AttributeValueStringParcelable();
            val.value = LocationUtilities.formatCoordinate(mLatField, latVal) + ", " + LocationUtilities.formatCoordinate(mLngField, lngVal);
            if (mHgtField != null) {
                val.value += ", " + LocationUtilities.formatCoordinate(mHgtField, hgtVal);
                setValueToReferenceField(mHgtField, hgtVal);
            }

            setValue(val, FieldChangeReason.USER_CHANGE);

            setValueToReferenceField(mLatField, latVal);
            setValueToReferenceField(mLngField, lngVal);
        }
    }

    /**
     * Only a FieldDecimalView found under the tag refField is updated; any other view or no match
     * is ignored. A value of exactly 0 is sent as an unset value, so a 0 coordinate clears the
     * target field.
     */
    private void setValueToReferenceField(String refField, double val) {
        View refView = getRootView().findViewWithTag(refField);
        if (refView instanceof FieldDecimalView) {
            AttributeValueDoubleParcelable v = new AttributeValueDoubleParcelable();
            if (val != 0d)
                v.value = val;

            ((FieldDecimalView) refView).setValue(v, FieldChangeReason.USER_CHANGE);
        }
    }

    private String getLocationDisplayText(boolean withHeight) {
        // Values come from the current entry of the workspace resolver. The lat and lng entries
        // are cast to double parcelables, so other value types there would fail the cast.
        AttributeContainerParcelable result = mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry;

        AttributeValueDoubleParcelable latValue = (AttributeValueDoubleParcelable)result.values.get(mLatField);
        AttributeValueDoubleParcelable lngValue = (AttributeValueDoubleParcelable)result.values.get(mLngField);

        if (latValue != null && lngValue != null) {
            String latTxt = null;
            String lngTxt = null;
            if (latValue.value != null && lngValue.value != null) {
                latTxt = LocationUtilities.formatCoordinate(mLatField, latValue.value);
                lngTxt = LocationUtilities.formatCoordinate(mLngField, lngValue.value);
            }

            // A part counts as missing when its formatted text is empty or the literal "null".
            // Returns "" unless both latitude and longitude are present.
            if (!Utilities.isEmpty(latTxt) && !latTxt.equals("null") && !Utilities.isEmpty(lngTxt) && !lngTxt.equals("null"))
                return withHeight ? resolveHeightValue(result, latTxt + ", " + lngTxt) : latTxt + ", " + lngTxt;
        }

        return "";
    }

    /**
     * Appends ", " plus the formatted height only when a height key is set and its text is neither
     * empty nor "null". Otherwise the input is returned unchanged, so the display may have two
     * parts even when mHgtField is set.
     */
    private String resolveHeightValue(AttributeContainerParcelable result, String value)
    {
        String v = value;
        if (mHgtField != null) {
            AttributeValueDoubleParcelable hgtValue = (AttributeValueDoubleParcelable)(result.values.get(mHgtField));
            String hgtTxt = null;
            if (hgtValue != null && hgtValue.value != null)
                hgtTxt = LocationUtilities.formatCoordinate(mHgtField, hgtValue.value);

            if (!Utilities.isEmpty(hgtTxt) && !hgtTxt.equals("null"))
                v += ", " + hgtTxt;
        }

        return v;
    }

    private void handleNewLocation() {
        // Runs the GPS check first, whatever the permission state.
        LocationUtilities.checkGps(mContext);

        // get the detail view fragment and set it as target for the dialog
        RetainedFragment retainedFragmentMain = (RetainedFragment) ((CursorMainActivity) mContext).getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
        // The retained fragment's target leads through two pager adapters to the level fragment
        // currently shown. Nothing happens unless that fragment is a DetailViewLevelFragment.
        Fragment f = retainedFragmentMain.getTargetFragment();
        if (f instanceof CursorMainFragment) {
            AbstractLevelFragment levelFragment = ((CursorMainFragment)f).mLevelContainerPagerAdapter
                    .getCurrentFragment().mLevelPagerAdapter.getCurrentFragment();

            if (levelFragment instanceof DetailViewLevelFragment) {
                // Without fine location permission, and only if the activity is reachable, the
                // detail fragment is given this field via setMarkLocationField before permission
                // is requested through that fragment. With permission granted, the current
                // location is requested with this view and the fragment's tag.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // store the location field
                    if (Utilities.isReachable(levelFragment.getActivity())) {
                        ((DetailViewLevelFragment) levelFragment).setMarkLocationField(this);

                        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                        levelFragment.requestPermissions(permissions, 12);
                    }
                }
                else
                {
                    LocationUtilities.getCurrentLocation(levelFragment.getActivity(), this, levelFragment.getTag());
                }
            }
        }
    }
}
