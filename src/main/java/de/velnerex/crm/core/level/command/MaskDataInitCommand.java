/*
 * Fills a detail-view mask with one entry. A missing mask config is reported as an error
 * notification and stops the command. Otherwise the entry's status messages become notifications,
 * the cached readonly and required defaults are refreshed, and the fragment builds the mask. Each
 * attribute value is then written into the field views found by tag. Afterwards after-insert mask
 * logic may fire, a MaskReloadCommand is queued, and Activity remind-date logic runs when a
 * different Activity entry was loaded. Base values depend on whether the loaded entry equals the
 * work space's current entry.
 */
package de.velnerex.crm.core.level.command;

import android.view.View;

import de.velnerex.crm.R;
import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.core.notification.ErrorNotificationMessage;
import de.velnerex.crm.core.notification.InfoNotificationMessage;
import de.velnerex.crm.core.notification.WarningNotificationMessage;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.circumSearch.LocationUtilities;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.FieldButtonView;
import de.velnerex.crm.module.entity.field.FieldChangeReason;
import de.velnerex.crm.module.entity.field.FieldImageView;
import de.velnerex.crm.module.entity.field.FieldMarkLocationView;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusMessageParcelable;
import de.velnerex.crm.module.masklogic.FieldUtils;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.masklogic.entity.ActivityMaskLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.Map;

/**
 * <p>
 * Command to fill the mask of a detail view with the values and status messages of a single entry.
 * </p>
 */
public class MaskDataInitCommand extends AbstractCommand
{
    /**
     * Compared with an entry's entity name. Activity entries get the after-insert logic even when
     * mReachable is false, and they get the remind-date check when a different entry is loaded.
     */
    private final String ACTIVITY_ENTITY = "Activity";
    private DetailViewLevelFragment mDetailViewLevelFragment;

    /**
     * Entry whose values and status messages are applied. It is compared with the work space's
     * current entry to choose each field's base value.
     */
    private AttributeContainerParcelable mCurrentEntry;
    /**
     * Passed on to every setBaseValue and setValue call. PROGRAMMATIC_CHANGE also keeps the
     * after-insert logic from firing.
     */
    private FieldChangeReason mFieldChangeReason;
    /**
     * Checked here only for null; otherwise it is handed to checkMaskRuleChanges.
     */
    private String mMask;
    /**
     * Attribute name whose field gets the focus back, and only if that field is editable.
     */
    private String mFieldHadFocus;

    /**
     * Initializes a mask for a business entity.
     * @param levelFragment with detail view
     * @param currentEntry entity with values and status messages
     * @param fieldChangeReason why this method is called 
     * @param mask is the mask config, the source for creating the mask structure
     * @param fieldHadFocus name of the field that had the focus
     */
    public MaskDataInitCommand(DetailViewLevelFragment levelFragment,
            AttributeContainerParcelable currentEntry,
            FieldChangeReason fieldChangeReason, String mask,
            String fieldHadFocus)
    {
        mDetailViewLevelFragment = levelFragment;
        mCurrentEntry = currentEntry;
        mFieldChangeReason = fieldChangeReason;
        mMask = mask;
        mFieldHadFocus = fieldHadFocus;

    }

    @Override
    protected boolean handleResultInUI()
    {
        // no mask configuration available
        if (mMask == null)
        {
            // Without a mask config nothing is built or filled. A user-facing error notification
            // is sent under the fragment's tag with an empty pk, and the command ends.
            ValidVO vo = new ValidVO();
            vo.mIsUserChange = true;
            vo.status = ValidVO.STATUS.ERROR;
            ErrorNotificationMessage message = new ErrorNotificationMessage(
                    mDetailViewLevelFragment.getString(R.string.missingMaskConfig_message),
                    "MissingMaskConfig"); // NLS-NOT-NEEDED
            message.setTimeOut(0);
            NotificationMessageEvent messageEvent = new NotificationMessageEvent(vo,
                    message, mDetailViewLevelFragment.getTag(), "", true);
            DefaultObservable.getInstance().handleNotificationMessage(messageEvent);

            return super.handleResultInUI();
        }

        // handle status messages of the entry
        if (mCurrentEntry != null && mCurrentEntry.status != null && mCurrentEntry.status.messages != null)
        {
            // Each status message becomes a ValidVO whose status chooses the notification class.
            // Any status other than INFO, WARN or ERROR leaves message null and is skipped by the
            // continue below.
            for (StatusMessageParcelable advp : mCurrentEntry.status.messages)
            {
                ValidVO vo = new ValidVO();
                Utilities.convertStatusMessageToValidVO(vo, advp);

                AbstractNotificationMessage message = null;

                switch (vo.status)
                {
                    case INFO:
                        message = new InfoNotificationMessage(vo.mValidationMessage,
                                mCurrentEntry.pk);
                        break;
                    case WARN:
                        message = new WarningNotificationMessage(vo.mValidationMessage,
                                mCurrentEntry.pk);
                        break;
                    case ERROR:
                        message = new ErrorNotificationMessage(vo.mValidationMessage,
                                mCurrentEntry.pk);
                        break;
                    default:
                        message = null;
                        break;
                }

                if (message == null)
                {
                    continue;
                }

                message.mDetailMessage = vo.mValidationDetailMessage;

                // Unlike the missing-config error, these events carry the entry's pk and are sent
                // under mFragmentTag.
                NotificationMessageEvent messageEvent = new NotificationMessageEvent(vo,
                        message, mFragmentTag, mCurrentEntry.pk, true);
                DefaultObservable.getInstance().handleNotificationMessage(messageEvent);
            }
        }

        // whether the loaded entry is the one already shown in the work space
        final boolean isSameEntry = !mCurrentEntry.equals(mDetailViewLevelFragment.getWorkSpace().mCurrentEntry) ? false : true;

        // Runs before the mask is built and filled, so by then the readonly and required defaults
        // of every attribute in the entry are in the cache.
        updateDefaultPropertyCache();

        // (re)create the detail view mask
        final boolean hasChanges = checkMaskGenerationNecessary();
        // hasChanges is true when checkMaskRuleChanges reports changed mask rules. It is passed to
        // createMask together with the fragment's root view.
        mDetailViewLevelFragment.createMask(mDetailViewLevelFragment.getView(), hasChanges);

        Map<String, AbstractAttributeValueParcelable> attributeValues = mCurrentEntry.values;

        AbstractAttributeValueParcelable value;
        View view;

        // Each attribute is looked up under two tags: its own name for an ordinary field, and its
        // name plus "_location" for a location field keyed by this attribute. Both may match, and
        // each match is filled by handleFieldView. Attributes with no matching view are ignored.
        for (String attribute : attributeValues.keySet())
        {
            value = attributeValues.get(attribute);
            // assigning values to the mask
            view = mDetailViewLevelFragment.getView().findViewWithTag(attribute);

            if (view != null)
            {
                handleFieldView(view, attribute, value, attributeValues, isSameEntry);
            }

            // if field is a location field update it with new values
            view = mDetailViewLevelFragment.getView().findViewWithTag(attribute + "_location");

            if (view != null)
            {
                handleFieldView(view, attribute, value, attributeValues, isSameEntry);
            }
        }

        // After-insert mask events fire only when three things hold: the work space holds a new
        // entry, the change did not come from code, and the command is reachable or the entry is
        // an Activity.
        if (mDetailViewLevelFragment.getWorkSpace().mCurrentEntry != null
                && AttributeContainerLogicController.isNewEntry(mDetailViewLevelFragment.getWorkSpace().mCurrentEntry)
                && mFieldChangeReason != FieldChangeReason.PROGRAMMATIC_CHANGE)
        {
            if (mReachable || mDetailViewLevelFragment.getWorkSpace().mCurrentEntry.entity.equals(ACTIVITY_ENTITY))
            {

                MaskEventLogicController.fireAfterInsert(
                        mDetailViewLevelFragment.mWorkSpaceTableModel);
            }
        }

        // After every value is set, a MaskReloadCommand for all field names, including the
        // infoboard ones, is run through the fragment.
        FieldUtils fieldUtils = new FieldUtils(mDetailViewLevelFragment.mWorkSpaceTableModel);
        mDetailViewLevelFragment.executeCommand(new MaskReloadCommand(fieldUtils.getAllFieldNamesWithInfoboard(), mDetailViewLevelFragment));

        // This runs only when a different Activity entry was loaded, not when the same entry is
        // shown again.
        if (!isSameEntry && mCurrentEntry.entity.equals(ACTIVITY_ENTITY))
        {
            // Activity object handler => remind date
            startActivityMaskLogic();
        }

        return super.handleResultInUI();
    }

    /**
     * Starts mask logic for Activity object handler
     */
    private void startActivityMaskLogic()
    {
        // The controller works on the same detail fragment, so it sees the values just assigned to
        // the mask.
        ActivityMaskLogicController controler = new ActivityMaskLogicController(mDetailViewLevelFragment);
        controler.checkRemindDateUpdate();
    }

    /**
     * Assigning a value to a field of mask
     * @param view of mask
     * @param attribute field name
     * @param value attribute value parcelable
     * @param attributeValues field values of an entry
     * @param isSameEntry same entry or new one
     */
    private void handleFieldView(View view, String attribute, AbstractAttributeValueParcelable value,
            Map<String, AbstractAttributeValueParcelable> attributeValues, boolean isSameEntry)
    {
        // Views that are not an IFieldView are left untouched.
        if (view instanceof IFieldView)
        {
            IFieldView fieldView = (IFieldView)view;
            AbstractFieldView editablePart = null;

            // A FieldButtonView wraps the actual input. Its inner field is the one that takes the
            // focus and whose hint animation is switched off and on.
            if (fieldView instanceof FieldButtonView)
            {
                FieldButtonView helperFieldView = (FieldButtonView)fieldView;
                editablePart = helperFieldView.getFieldView();

                if (attribute.equals(mFieldHadFocus) && helperFieldView.isEditable())
                {
                    editablePart.requestFocus();
                }
            }
            else if (fieldView instanceof AbstractFieldView)
            {
                editablePart = (AbstractFieldView)fieldView;

                if (attribute.equals(mFieldHadFocus) && editablePart.isEditable())
                {
                    editablePart.requestFocus();
                }
            }

            // Image fields also receive the entry's pk.
            if (editablePart instanceof FieldImageView)
            {
                ((FieldImageView)editablePart).setPk(mCurrentEntry.pk);
            }

            // A location field shows one string built from several attributes, joined with ", ":
            // this attribute's value, the value of mLngField and, if mHgtField is set, the height
            // value when present. Non-empty coordinates go through
            // LocationUtilities.formatCoordinate, and empty ones are used as they are. Example:
            // with a height field set but absent from attributeValues, the string has only two
            // parts.
            if (editablePart instanceof FieldMarkLocationView)
            {
                FieldMarkLocationView helperFieldView = (FieldMarkLocationView)fieldView;
                editablePart = helperFieldView;

                String lngField = helperFieldView.mLngField;
                AttributeValueDoubleParcelable lngAttrValue = (AttributeValueDoubleParcelable)attributeValues.get(lngField);

                final Object latVal = Utilities.isEmpty(value.value) ? value.value : LocationUtilities.formatCoordinate(attribute, value.value);
                final Object lngVal = Utilities.isEmpty(lngAttrValue.value) ? lngAttrValue.value
                        : LocationUtilities.formatCoordinate(lngField, lngAttrValue.value);

                String val = latVal + ", " + lngVal;

                if (helperFieldView.mHgtField != null)
                {
                    String hgtField = helperFieldView.mHgtField;
                    AttributeValueDoubleParcelable hgtAttrValue = (AttributeValueDoubleParcelable)attributeValues.get(hgtField);
                    val += hgtAttrValue != null ? (", " + LocationUtilities.formatCoordinate(hgtField, hgtAttrValue.value)) : "";
                }

                AttributeValueStringParcelable stringValue = new AttributeValueStringParcelable();
                stringValue.value = val;

                value = stringValue;
            }

            // Hint animation is off while the values are set and is switched back on at the end,
            // so float labels do not animate when the mask is filled.
            if (editablePart != null && editablePart.getTextInputLayout() != null)
            {
                // to avoid animation of float labels
                editablePart.getTextInputLayout().setHintAnimationEnabled(false);
            }

            // The field receives clone() results, not the entry's own value objects.
            AbstractAttributeValueParcelable attrVal = null;
            AbstractAttributeValueParcelable baseAttrVal = null;

            if (value != null)
            {
                attrVal = value.clone();
            }

            // For the same entry, the base value is the new value itself. For a different entry,
            // it is the value the previous work-space entry had for this attribute, or null if it
            // had none.
            if (isSameEntry)
            {
                if (value != null)
                {
                    baseAttrVal = value.clone();
                }
            }
            else
            {
                AttributeContainerParcelable previousEntry = mDetailViewLevelFragment.getWorkSpace().mCurrentEntry;
                AbstractAttributeValueParcelable previousAttributeValue = previousEntry != null ? previousEntry.values.get(attribute) : null;

                if (previousAttributeValue != null)
                {
                    baseAttrVal = previousAttributeValue.clone();
                }
            }

            // Nothing is set when the attribute value is null, so such a field keeps its current
            // value and base value. When a value is set, the base value is set before the value.
            if (value != null)
            {
                fieldView.setBaseValue(baseAttrVal, mFieldChangeReason);
                fieldView.setValue(attrVal, mFieldChangeReason);
            }

            if (editablePart != null && editablePart.getTextInputLayout() != null)
            {
                editablePart.getTextInputLayout().setHintAnimationEnabled(true);
            }
        }
    }

    /**
     * Update Default properties cache with all properties from entry
     */
    private void updateDefaultPropertyCache()
    {
        // For every attribute whose metadata resolves, stores the default readonly flag and the
        // required flag in the PropertyType caches under the work-space model and the metadata id.
        // The readonly flag depends on whether the context work space's current entry is new.
        // Attributes without metadata are skipped.
        final WorkSpaceTableModelParcelable workSpaceTableModelParcelable = mDetailViewLevelFragment.mWorkSpaceTableModel;

        for (String attributeName : mCurrentEntry.values.keySet())
        {
            final AttributeMetaDataParcelable attributeMetaData = AttributeMetaDataLogicController.resolveAttributeMetaData(
                    attributeName);

            if (attributeMetaData != null)
            {
                final boolean defaultReadonly = attributeMetaData
                        .isReadOnly(AttributeContainerLogicController.isNewEntry(workSpaceTableModelParcelable.mContextWorkSpaceResolver.mCurrentEntry));

                PropertyType.READONLY.put(workSpaceTableModelParcelable, attributeMetaData.id, defaultReadonly);
                PropertyType.REQUIRED.put(workSpaceTableModelParcelable, attributeMetaData.id, attributeMetaData.required);
            }
        }
    }

    /**
     * Checks whether the mask rules changed and the mask has to be generated again
     * @return true if mask needs to be initialized, false otherwise
     */
    private boolean checkMaskGenerationNecessary()
    {
        // Delegates entirely to AttributeContainerLogicController, passing the mask, the
        // work-space model, the entry and the fragment tag.
        return AttributeContainerLogicController.checkMaskRuleChanges(mContext, mMask, mDetailViewLevelFragment.mWorkSpaceTableModel,
                mCurrentEntry, mDetailViewLevelFragment.getTag());
    }
}
