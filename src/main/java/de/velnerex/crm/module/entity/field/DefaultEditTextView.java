/*
 * Text input used as a form field. create binds the attribute metadata and sets the view id, and
 * configure then applies colour, focus, length limit, upper-case filter, alignment and IME
 * settings. setValidationStatus must supply a ValidVO before setError runs. setError turns that
 * status into an info, warning or error notification, posts it through the DefaultObservable
 * singleton with the fragment tag from init, and shows the icon at the right edge. The ValidVO is
 * kept across state save and restore so the icon comes back afterwards, and setText detaches
 * watcher field views so that programmatic text does not reach them.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.core.notification.ErrorNotificationMessage;
import de.velnerex.crm.core.notification.InfoNotificationMessage;
import de.velnerex.crm.core.notification.WarningNotificationMessage;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckReturnValue;

@SuppressWarnings ("UnusedDeclaration")
public class DefaultEditTextView extends AppCompatEditText {

    // Set by create; configure, getAlignment, setError and the view id all read it, so create must
    // run before any of them.
    public AttributeMetaDataParcelable mAttributeProperties;

    private ValidVO                      mValidVO;
    private WorkSpaceTableModelParcelable mWorkSpaceTableModel;
    // Field views passed to the three-argument setText; they stay stored and govern every later
    // setText call until replaced.
    private IFieldView[] fieldView;
    private FieldChangeReason fieldChangeReason;
    // Kept between setError calls, so a call that builds no new message sends the one built by an
    // earlier call.
    private AbstractNotificationMessage mNotificationMessage;
    private String mFragmentTag;

    public DefaultEditTextView(final Context context) {
        super(context, null);
    }

    public DefaultEditTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultEditTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    // When editable is false, only colour, ellipsis, long-click and focus change; the length and
    // case filters and the IME settings are left as they were.
    public void configure(final boolean editable) {

        setEllipsize(TextUtils.TruncateAt.END);
        setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        setTextColor(ContextCompat.getColor(getContext(), editable ? R.color.black : R.color.color_grey));
        setLongClickable(editable);
        setFocusable(editable);

        if (editable) {

            setFocusableInTouchMode(true);

            // setMaxLength replaces the whole filter array, so the upper-case filter must be
            // appended after it or it would be lost.
            setMaxLength(mAttributeProperties.maxLength);
            setTextAlignment(getAlignment());

            if (mAttributeProperties.useUpperCase) {
                final InputFilter allCaps = new InputFilter.AllCaps();
                // The current filters are copied into a list so the length filter is kept; with
                // maxLength 50 and useUpperCase the result is [LengthFilter(50), AllCaps].
                final List<InputFilter> filters = new ArrayList<>(Arrays.asList(getFilters()));
                filters.add(allCaps);
                setFilters(filters.toArray(new InputFilter[filters.size()]));
            }

            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    private void setMaxLength(final int maxLength) {

        // A negative length means no limit and leaves the filters untouched; 0 is accepted and
        // allows no characters.
        if (0 <= maxLength) {
            setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength) });
        }
    }

    public void create(final AttributeMetaDataParcelable attributeProperties,
            final WorkSpaceTableModelParcelable workSpaceTableModel) {

        mAttributeProperties = attributeProperties;
        mWorkSpaceTableModel = workSpaceTableModel;

        setId(Utilities.generateViewId(mAttributeProperties.id + "_textView"));
    }

    /**
     * Maps the attribute's horizontal alignment (0 = center, 10 = leading, 11 = trailing)
     * to a text alignment.
     */
    @CheckReturnValue
    private int getAlignment() {

        // Any other value, 10 included, falls to the leading edge.
        switch (mAttributeProperties.horizontalAlignment) {

            case 0:
                return TEXT_ALIGNMENT_CENTER;

            case 11:
                return TEXT_ALIGNMENT_VIEW_END;

            default:
                return TEXT_ALIGNMENT_VIEW_START;
        }
    }

    @Override
    public void setError(final CharSequence error, final Drawable icon) {

        // A change counts as the user's only while the view has focus; once cleared, the flag
        // stays false until a new ValidVO is set.
        mValidVO.mIsUserChange = this.hasFocus() && mValidVO.mIsUserChange;

        // Nothing new is built when the status is null or the message is empty.
        if ((null != mValidVO.status) && !Utilities.isEmpty(mValidVO.mValidationMessage)) {

            if (mValidVO.mIsUserChange) {
                // Info and warning messages carry the attribute id, and error messages carry the
                // display name.
                switch (mValidVO.status) {

                    case INFO:
                        mNotificationMessage = new InfoNotificationMessage(mValidVO.mValidationMessage,
                                mValidVO.mValidationDetailMessage, mAttributeProperties.id);
                        break;

                    case WARN:
                        mNotificationMessage = new WarningNotificationMessage(mValidVO.mValidationMessage,
                                mValidVO.mValidationDetailMessage, mAttributeProperties.id);
                        break;

                    case INVALID:
                    case ERROR:
                        mNotificationMessage = new ErrorNotificationMessage(mValidVO.mValidationMessage,
                                mValidVO.mValidationDetailMessage, mAttributeProperties.displayName);
                        break;
                    default:
                        break;
                }

            } else if (mValidVO.status.equals(ValidVO.STATUS.INVALID)) {
                mNotificationMessage = new ErrorNotificationMessage(mValidVO.mValidationMessage,
                        mValidVO.mValidationDetailMessage, mAttributeProperties.displayName);
            }
        }

        if (mValidVO.mShowMessage) {
            // The last flag tells observers whether this call sets an icon or clears it.
            DefaultObservable.getInstance()
                    .handleNotificationMessage(new NotificationMessageEvent(mValidVO, mNotificationMessage, mFragmentTag,
                            mAttributeProperties.id, icon != null));
        }

        // Places the icon in the right-hand slot; a null icon removes it.
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    public void setValidationStatus(final ValidVO validVO) {
        mValidVO = validVO;
    }

    public void init(final String fragmentTag) {
        mFragmentTag = fragmentTag;
    }

    @Override
    public Parcelable onSaveInstanceState() {

        // Wraps the superclass state together with the ValidVO so the validation result survives
        // recreation.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putParcelable("validVO", mValidVO);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {

        // A state that is not a Bundle is ignored entirely, including by the superclass.
        if (state instanceof Bundle) {

            final Bundle bundle = (Bundle) state;

            final Parcelable instanceState = bundle.getParcelable("instanceState");
            mValidVO = bundle.getParcelable("validVO");

            // A zero drawable resource means no icon was shown. Otherwise setError redraws it and,
            // when mShowMessage is set, posts the notification again.
            if ((null != mValidVO) && (0 != mValidVO.mValidationDrawableRes)) {

                final Drawable icon = ContextCompat.getDrawable(getContext(), mValidVO.mValidationDrawableRes);

                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                setError(null, icon);
            }

            super.onRestoreInstanceState(instanceState);
        }
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {

        // This override can run from the TextView constructor before any field is set, hence the
        // null check. Unless the reason is USER_CHANGE, each watcher view is removed before the
        // text changes and added back afterwards, so programmatic text does not fire it.
        if (fieldView != null) {
            for (final IFieldView f : fieldView) {
                if (f instanceof TextWatcher && FieldChangeReason.USER_CHANGE != fieldChangeReason) {
                    removeTextChangedListener((TextWatcher) f);
                }
            }
        }
        super.setText(text, type);
        if (fieldView != null) {
            for (final IFieldView f : fieldView) {
                if (f instanceof TextWatcher && FieldChangeReason.USER_CHANGE != fieldChangeReason) {
                    // Views that were not attached before are attached here, so after a non-user
                    // call every given watcher is registered.
                    addTextChangedListener((TextWatcher) f);
                }
            }
        }
    }

    // Stores the reason and views for this and every later setText call, then sets the text; with
    // USER_CHANGE the listeners are left exactly as they are.
    public void setText(final String text, final FieldChangeReason fieldChangeReason, final IFieldView... fieldViews) {
        this.fieldChangeReason = fieldChangeReason;
        fieldView = fieldViews;
        setText(text, BufferType.NORMAL);
    }
}
