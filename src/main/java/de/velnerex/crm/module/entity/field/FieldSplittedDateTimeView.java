package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.field.vo.AttributeValueTimeStampParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.util.Utilities;

import java.util.Calendar;

/**
 * Date field shown as a date part and, for date-time attributes, a separate time part. A tap on a
 * part asks the detail view for the date or the time picker; the picked value comes back through
 * setValue.
 */
public class FieldSplittedDateTimeView extends AbstractFieldView<AttributeValueTimeStampParcelable> implements View.OnClickListener {

    private TextView mDateView;
    private TextView mTimeView;

    public FieldSplittedDateTimeView(Context context) {
        super(context);
    }

    public FieldSplittedDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldSplittedDateTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getFieldView(int fieldHeight) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setId(Utilities.generateViewId(mName + "_dateTime"));

        mDateView = createPart(mName + "_date");
        layout.addView(mDateView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        mTimeView = createPart(mName + "_time");
        // Only date-time attributes show the time part.
        mTimeView.setVisibility(isTimeVisible() ? VISIBLE : GONE);
        layout.addView(mTimeView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        return layout;
    }

    private TextView createPart(String idName) {
        TextView part = new TextView(getContext());
        part.setId(Utilities.generateViewId(idName));
        part.setGravity(Gravity.BOTTOM | Gravity.START);
        part.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        part.setPadding(Utilities.dp2px(getContext(), 6), 0, Utilities.dp2px(getContext(), 6), Utilities.dp2px(getContext(), 4));
        part.setSingleLine(true);
        return part;
    }

    private boolean isTimeVisible() {
        return mAttributeProperties.timeFieldVisible
                || AttributeType.SPLITTED_DATE_TIME_FIELD.name().equals(mAttributeProperties._type);
    }

    @Override
    public void init(String fragmentTag) {
        super.init(fragmentTag);
        mDateView.setOnClickListener(this);
        mTimeView.setOnClickListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        mDateView.setOnClickListener(null);
        mTimeView.setOnClickListener(null);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (mDateView != null) {
            int color = ContextCompat.getColor(getContext(), editable ? R.color.black : R.color.color_grey);
            mDateView.setTextColor(color);
            mTimeView.setTextColor(color);
        }
    }

    @Override
    public void setValue(AttributeValueTimeStampParcelable value, FieldChangeReason fieldChangeReason) {
        // The texts are written before the superclass sends the change, whose handler may set
        // another value (an end before the start is reset to the start).
        if (value == null || value.value == null) {
            mDateView.setText("");
            mTimeView.setText("");
        } else {
            mDateView.setText(DateFormat.getDateFormat(getContext()).format(value.value));
            mTimeView.setText(DateFormat.getTimeFormat(getContext()).format(value.value));
        }
        super.setValue(value, fieldChangeReason);
    }

    /**
     * The picker starts at the field's value, or at now when it has none. Read-only fields ignore
     * the tap.
     */
    @Override
    public void onClick(View view) {
        if (!isEditable()) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        if (mValue != null && mValue.value != null) {
            calendar.setTimeInMillis(mValue.value.getTime());
        }
        if (view == mTimeView) {
            DefaultObservable.getInstance().handleTimeSelected(new DateTimeSelectionEvent(this, calendar, mFragmentTag));
        } else {
            DefaultObservable.getInstance().handleDateSelected(new DateSelectionEvent(this, calendar, mFragmentTag));
        }
    }
}
