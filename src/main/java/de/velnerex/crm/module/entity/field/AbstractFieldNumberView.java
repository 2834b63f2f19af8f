/*
 * A number field whose edit text shows one value in two forms. When unfocused it shows a display
 * format with the unit, grouping and display digits; when focused it shows a plain edit format the
 * user can type into. Each text change is parsed back into the value through the subclass's
 * convertValueToNumber. Losing focus re-parses, re-renders and may fire a field rule check. init
 * must run first to attach the focus listener and the subclass's key listener, and dispose
 * detaches both. Validation runs the superclass check, then the subclass's number check, and
 * colors the text to match the result.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.text.Editable;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.CompareAttributes;
import de.velnerex.crm.util.Utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class AbstractFieldNumberView<T extends AbstractAttributeValueParcelable>
        extends FieldTextView<T>
		implements View.OnFocusChangeListener {

	public AbstractFieldNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractFieldNumberView(Context context) {
		super(context);
	}

	public AbstractFieldNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Default locale without grouping; NumberFormat keeps at most three fraction digits, so
	 * 1.23456 becomes "1.235".
	 */
	protected String formatEditValue(T value) {
		NumberFormat form = NumberFormat.getInstance();
		form.setGroupingUsed(false);
		return form.format(value.value);
	}

	@Override
	public void init(String fragmentTag) {
		super.init(fragmentTag);
		// This view handles its own edit text's focus changes, switching between the edit and
		// display formats.
		mEditText.setOnFocusChangeListener(this);
		mEditText.setKeyListener(getNumberKeyListener());
	}

	@Override
	public void dispose() {
		super.dispose();
		mEditText.setOnFocusChangeListener(null);
		mEditText.setKeyListener(null);
	}

	@Override
	public void setValue(T value, FieldChangeReason reason) {
		super.setValue(value, reason);
		// Zeige rechts direkt die Einheit.
        String unit = formatRenderValue(mEditText.mAttributeProperties, (Number)(value != null ? value.value : null));
        mEditText.setText(unit, reason, this);
	}

	@Override
	public boolean isChangedFromBaseValue() {
		T value = getValue();

		if (CompareAttributes.areEqual(getBaseValue(), value)) {
			return false;
		}

		//letztendlich muessen wir hier die differenz formatten, damit Zahlen dueber die gruppierung szeichen
		//und dezimaltrenner richtig erkannt werden.

		if (getBaseValue() == null || getBaseValue().value == null || value == null || value.value == null) {
			return true;
		} else {
			// Comparing edit strings makes values that format alike count as unchanged; with the
			// default format, 1.0001 and 1.0 both give "1".
			String newEditVal = formatEditValue(getBaseValue());
			String oldEditVal = formatEditValue(value);
			return !CompareAttributes.areEqual(newEditVal, oldEditVal);
		}
	}

    /**
     * User
     */
	@Override
	public void afterTextChanged(Editable editable) {
		// Every edit parses the whole text into the value as a user change before the superclass
		// handles the edit.
		super.setValue(convertValueToNumber(mEditText.getText().toString()), FieldChangeReason.USER_CHANGE);
		super.afterTextChanged(editable);
	}

    /**
     * Focus Logic
     */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// On focus gain the plain edit format replaces the display text, so the unit and
			// grouping never reach the parser. A null value leaves the text empty.
			super.setValue(mValue, FieldChangeReason.PROGRAMMATIC_CHANGE);
            mEditText.setText(
                    mValue != null && mValue.value != null ? formatEditValue(mValue) : "", FieldChangeReason.PROGRAMMATIC_CHANGE, this);
		} else {
			// On focus loss the typed text is parsed once more, then shown again with its unit.
			super.setValue(convertValueToNumber(mEditText.getText().toString()), FieldChangeReason.PROGRAMMATIC_CHANGE);
            String unit = formatRenderValue(mEditText.mAttributeProperties, (Number)(mValue != null ? mValue.value : null));

            mEditText.setText(unit, FieldChangeReason.PROGRAMMATIC_CHANGE, this);

			// Only attributes listed in mFieldsWithRule trigger a rule check, with the ENTER
			// change type.
			if (mFieldsWithRule.contains(mAttributeProperties.id)) {
				MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel,
						mAttributeProperties.id,
						CheckFieldRuleEvent.ChangeType.ENTER);
			}
		}
	}

    /**
     * Set Number and Unit
     */
	private String formatRenderValue(AttributeMetaDataParcelable property, Number value) {
		NumberFormat form;
		// The unit is quoted in the pattern, and single quotes inside it are doubled so they print
		// literally. In an English locale with unit "kg", 1234.5 renders as "1,234.5 kg".
		if (Utilities.isEmpty(mAttributeProperties.unit)) {
			form =
					new DecimalFormat("###,###.###", new DecimalFormatSymbols(Locale.getDefault()));
		} else {
			form =
					new DecimalFormat("###,###.### '" + mAttributeProperties.unit.replace("'", "''") + "'",
							new DecimalFormatSymbols(Locale.getDefault()));
		}

		// A positive displayDigits fixes the fraction digits, so 2 turns "1,234.5 kg" into
		// "1,234.50 kg". Otherwise the pattern allows up to three.
		if (property.displayDigits > 0) {
			form.setMaximumFractionDigits(property.displayDigits);
			form.setMinimumFractionDigits(property.displayDigits);
		}

		// useGrouping overrides the grouping in the pattern, so false turns "1,234.5" into
		// "1234.5".
		form.setGroupingUsed(property.useGrouping);

		return value != null ? form.format(value) : mAttributeProperties.unit;
	}

    /**
     * Is Valid?
     */
	@Override
	public ValidVO isValid(T value, boolean showError) {
		// A failure from the superclass is returned before any number check.
		ValidVO validVO = super.isValid(value, showError);
		if (!validVO.mIsValid) {
			return validVO;
		}

		String inputString = mEditText.getText().toString();
		inputString = inputString.trim();

		// bei leerer Eingabe oder nur "-" keine pruefung auf gueltigkeit durchfuehren
		if (Utilities.isEmpty(inputString) || inputString.equals("-") || value == null || value.value == null) {
			return validVO;
		}

		// A new result replaces the superclass's one, which is discarded once it has passed.
		validVO = new ValidVO();
		validVO.mIsValid = true;
		try {
			// Wie oder ob ueberhaupt eine Validierung gemacht wird, haengt von der Feld-Art ab.
			verifyNumberValidation(validVO, value);

			mEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black_overlay));
		} catch (NumberFormatException ex) {
			// A NumberFormatException from verifyNumberValidation marks the result as an error and
			// turns the text red.
			validVO.mIsValid = false;
			validVO.status = ValidVO.STATUS.ERROR;
			validVO.mValidationMessage = "Wert kann nicht zu einem " + value._type + " formatiert werden!";
			mEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
		}

		return validVO;
	}

	protected abstract T convertValueToNumber(String p_strValue);

	protected abstract KeyListener getNumberKeyListener();

	protected abstract void verifyNumberValidation(ValidVO validVO, T value);

}
