/*
 * A decimal number field that accepts signed decimal input, formats values for editing by the
 * attribute's editDigits, and fills validation results for values above the maximum or below the
 * minimum. The key listener and the edit format both read the field's attribute properties.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;

import java.text.DecimalFormat;

public abstract class AbstractFieldDecimalView<T extends AbstractAttributeValueParcelable>
		extends AbstractFieldNumberView<T> {

	public AbstractFieldDecimalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractFieldDecimalView(Context context) {
		super(context);
	}

	public AbstractFieldDecimalView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/* (non-Javadoc)
	 * @see de.velnerex.crm.module.entity.field.AbstractFieldNumberView#getNumberKeyListener()
	 */
	@Override
	protected KeyListener getNumberKeyListener() {
		// A new listener is built from the current attribute properties on each call; init
		// installs it on the edit text.
		return new SignedDecimalKeyListener(getAttributeProperties());
	}

	@Override
	protected String formatEditValue(T value) {
		// Default-locale symbols, no grouping. With editDigits 2, 1234.5 becomes "1234.50". With
		// editDigits 0 or less, at least one fraction digit is shown and none are dropped, so 7
		// becomes "7.0" and 1.25 stays "1.25".
		DecimalFormat format = new DecimalFormat();
		format.setGroupingUsed(false);
		// A positive editDigits fixes the exact number of fraction digits, so the separator is
		// always shown; otherwise the separator depends on the minimum fraction digits set below.
		format.setDecimalSeparatorAlwaysShown(mAttributeProperties.editDigits > 0);
		format.setMaximumFractionDigits(mAttributeProperties.editDigits > 0
				? mAttributeProperties.editDigits
				: 340);
		format.setMinimumFractionDigits(mAttributeProperties.editDigits > 0
				? mAttributeProperties.editDigits
				: 1);

		// value.value is passed to DecimalFormat.format, so it must be a Number.
		return format.format(value.value);
	}

	/**
	 * Marks the result as an invalid, user-caused error with the error icon. The short message
	 * joins the resource text with the display name, and the detail formats the maximum into its
	 * resource.
	 */
	protected void createPassMaximumMessage(ValidVO validVO) {
		validVO.mValidationMessage = getResources().getString(R.string.validation_overMax_message)
				+ ": " + getAttributeProperties().displayName;
		validVO.mValidationDetailMessage = getResources().getString(R.string.validation_overMax_detail,
				getAttributeProperties().maximum);
		validVO.mIsValid = false;
		validVO.status = ValidVO.STATUS.ERROR;
		validVO.mIsUserChange = true;
		validVO.mValidationDrawableRes = R.drawable.ic_error;
	}

	/**
	 * Same as createPassMaximumMessage but with the below-minimum texts and the minimum.
	 */
	protected void createPassMinimumMessage(ValidVO validVO) {
		validVO.mValidationMessage = getResources().getString(R.string.validation_belowMin_message)
				+ ": " + getAttributeProperties().displayName;
		validVO.mValidationDetailMessage = getResources().getString(R.string.validation_belowMin_detail,
				getAttributeProperties().minimum);
		validVO.mIsValid = false;
		validVO.status = ValidVO.STATUS.ERROR;
		validVO.mIsUserChange = true;
		validVO.mValidationDrawableRes = R.drawable.ic_error;
	}

}
