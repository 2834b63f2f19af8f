/*
 * Builds single field views directly, without a mask screen. Each test uses a fresh database, a
 * themed context and a minimal model whose current entry is the writable Customer C1. The checks
 * cover number range validation, the integer key filter, locale-aware number parsing, the decimal
 * display with a unit, and how typed text becomes the value and reaches the mask logic. show
 * follows the same order of calls as the real mask builder: create, set the base value, set the
 * value, init. Mask-logic events are collected from the shared MaskLogicObserver, and the default
 * locale is saved and restored because two tests change it.
 */
package de.velnerex.crm.module.entity.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.SpannedString;
import android.view.ContextThemeWrapper;

import de.velnerex.crm.R;
import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueIntegerParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.masklogic.MaskLogicObserver;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

/**
 * Field validation and typing: number fields check the attribute's range and read numbers as the
 * device locale writes them; typed text becomes the field's value and is reported to the mask
 * logic (which the unique and doublet checks listen to).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FieldViewRulesTest {

    private Context mContext;
    /**
     * The model carries the fragment tag, which comes back in typed events. It also holds the
     * per-attribute PropertyType flags that fields read and set.
     */
    private WorkSpaceTableModelParcelable mModel;
    private final List<Object> mMaskEvents = new ArrayList<>();
    private final Observer mObserver = (observable, event) -> mMaskEvents.add(event);
    /**
     * The default locale at setUp, put back in tearDown so a test's change does not leak into
     * later tests.
     */
    private Locale mLocale;

    @Before
    public void setUp() throws ReflectiveOperationException {
        mLocale = Locale.getDefault();
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        // A themed context lets the field views inflate with the app's styles.
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar);
        mModel = new WorkSpaceTableModelParcelable();
        mModel.fragmentTag = "7";
        mModel.mContextWorkSpaceResolver = new WorkSpaceResolverParcelable();
        AttributeContainerParcelable entry = new AttributeContainerParcelable();
        entry.pk = "C1";
        entry.entity = "Customer";
        entry.displayName = "Acme";
        entry.writable = true;
        mModel.mContextWorkSpaceResolver.mCurrentEntry = entry;
        MaskLogicObserver.getInstance().addObserver(mObserver);
    }

    @After
    public void tearDown() {
        MaskLogicObserver.getInstance().deleteObserver(mObserver);
        Locale.setDefault(mLocale);
    }

    /**
     * Every attribute is readable, at most 40 characters long and one line high. The type string
     * selects the field kind, for example INTEGER_TEXT_FIELD.
     */
    private static AttributeMetaDataParcelable attribute(String id, String type) {
        AttributeMetaDataParcelable attribute = new AttributeMetaDataParcelable();
        attribute.id = id;
        attribute.entityName = "Customer";
        attribute._type = type;
        attribute.displayName = id;
        attribute.readable = true;
        attribute.maxLength = 40;
        attribute.fieldHeight = 1;
        return attribute;
    }

    /** Builds and initialises the field as MaskBuilder and MaskDataInitCommand do. */
    private <T extends AbstractAttributeValueParcelable> void show(AbstractFieldView<T> field, AttributeMetaDataParcelable attribute, T value) {
        // Marks the attribute as not read-only in the model before the field is created.
        PropertyType.READONLY.put(mModel, attribute.id, false);
        field.create(attribute, mModel, new ArrayList<String>());
        // Base value and value are the same object, so the field counts as unchanged until the
        // text is edited.
        field.setBaseValue(value, FieldChangeReason.INITIAL_CHANGE);
        field.setValue(value, FieldChangeReason.INITIAL_CHANGE);
        field.init(mModel.fragmentTag);
    }

    @Test
    public void numberFieldsCheckTheRangeAndReadTheLocaleNotation() {
        AttributeMetaDataParcelable count = attribute("Employees.Customer", "INTEGER_TEXT_FIELD");
        // Limits are given as strings. For 1 to 100, a value of 150 is over the maximum and 0 is
        // below the minimum.
        count.minimum = "1";
        count.maximum = "100";
        FieldIntegerView field = new FieldIntegerView(mContext);
        AttributeValueIntegerParcelable tooMany = new AttributeValueIntegerParcelable();
        tooMany.value = 150;
        show(field, count, tooMany);

        ValidVO overMax = field.isValid(tooMany, true);
        assertFalse(overMax.mIsValid);
        assertEquals(ValidVO.STATUS.ERROR, overMax.status);
        // The message begins with the resource text, and more may follow it.
        assertTrue(overMax.mValidationMessage.startsWith(mContext.getString(R.string.validation_overMax_message)));

        AttributeValueIntegerParcelable none = new AttributeValueIntegerParcelable();
        none.value = 0;
        field.setValue(none, FieldChangeReason.PROGRAMMATIC_CHANGE);
        assertTrue(field.isValid(none, true).mValidationMessage.startsWith(mContext.getString(R.string.validation_belowMin_message)));
        AttributeValueIntegerParcelable fine = new AttributeValueIntegerParcelable();
        fine.value = 42;
        field.setValue(fine, FieldChangeReason.PROGRAMMATIC_CHANGE);
        assertTrue(field.isValid(fine, true).mIsValid);

        // Typed text is checked as the text it makes: over a selection, beyond the type's range.
        SignedIntegerKeyListener<Integer> keys = new SignedIntegerKeyListener<>(Integer.class);
        // The filter receives the text that results from the edit. Replacing all of "240" with
        // "2000000" gives 2000000, which fits in an int, so null means the input is accepted as
        // typed.
        assertNull(keys.filter("2000000", 0, 7, new SpannedString("240"), 0, 3));
        // Appending 9 to 2147483647 gives 21474836479, which is beyond Integer.MAX_VALUE, so the
        // empty result drops the keystroke.
        assertEquals("", keys.filter("9", 0, 1, new SpannedString("2147483647"), 10, 10).toString());

        // Decimal text is read with the locale's separators; grouping and the unit are skipped.
        Locale.setDefault(Locale.GERMANY);
        // In German, the dot groups digits and the comma separates decimals. "1.234,5 kg" reads as
        // 1234.5 and the unit is skipped.
        assertEquals(1234.5, FieldDecimalView.parseNumber("1.234,5 kg", false).doubleValue(), 0.0);
        // A sign or a unit alone holds no number and gives null.
        assertNull(FieldDecimalView.parseNumber("-", false));
        assertNull(FieldDecimalView.parseNumber("kg", false));
        // With true, the result is an exact BigDecimal. Its 19 significant digits would not
        // survive as a double.
        assertEquals(new BigDecimal("12345678901234567.89"), FieldDecimalView.parseNumber("12345678901234567,89", true));
    }

    @Test
    public void decimalFieldKeepsItsFractionDigitsWhenFocusedAndLeft() {
        AttributeMetaDataParcelable rate = attribute("Discount.Customer", "DECIMAL_FIELD");
        FieldDecimalView field = new FieldDecimalView(mContext);
        AttributeValueDoubleParcelable stored = new AttributeValueDoubleParcelable();
        stored.value = 1.25;
        show(field, rate, stored);

        // The focus round trip reformats the text. The value must stay 1.25, with no fraction
        // digit lost.
        assertTrue(field.mEditText.requestFocus());
        field.mEditText.clearFocus();

        assertEquals(1.25, field.getValue().value, 0.0);
    }

    @Test
    public void decimalFieldShowsAUnitWithADotAfterItsValue() {
        // In the US locale the dot is the decimal separator. The unit's own trailing dot must not
        // be read as part of the number.
        Locale.setDefault(Locale.US);
        AttributeMetaDataParcelable quantity = attribute("Quantity.Customer", "DECIMAL_FIELD");
        quantity.unit = "Stk.";
        FieldDecimalView field = new FieldDecimalView(mContext);
        AttributeValueDoubleParcelable stored = new AttributeValueDoubleParcelable();
        stored.value = 12.5;
        show(field, quantity, stored);

        assertEquals("12.5 Stk.", field.mEditText.getText().toString());
        assertEquals(12.5, field.getValue().value, 0.0);
    }

    @Test
    public void typedTextBecomesTheValueAndIsReportedAsTyped() {
        AttributeMetaDataParcelable name = attribute("Name.Customer", "TEXT_FIELD");
        FieldTextView<AttributeValueStringParcelable> field = new FieldTextView<>(mContext);
        AttributeValueStringParcelable stored = new AttributeValueStringParcelable();
        stored.value = "Acme";
        show(field, name, stored);
        assertEquals("Acme", field.mEditText.getText().toString());
        // Values set by the mask are not typing.
        assertTrue(mMaskEvents.isEmpty());

        // Editing the Editable fires the field's text watchers, as a keystroke would.
        field.mEditText.getText().append(" AG");

        assertEquals("Acme AG", field.getValue().value);
        assertTrue(field.isChangedFromBaseValue());
        // After typing, the attribute is flagged for validation in the model.
        assertTrue(PropertyType.VALIDATE.get(mModel, "Name.Customer"));
        // Keeps the last ValueTypedEvent. If none arrived, typed stays null and the next line
        // fails the test with a NullPointerException.
        MaskEventLogicController.ValueTypedEvent typed = null;
        for (Object event : mMaskEvents) {
            if (event instanceof MaskEventLogicController.ValueTypedEvent) {
                typed = (MaskEventLogicController.ValueTypedEvent) event;
            }
        }
        assertEquals("Name.Customer", typed.mFieldName);
        assertEquals("7", typed.mFragmentTag);
        assertEquals("Acme AG", typed.mCurrentValue.value);
    }
}
