/*
 * Checks the required fields of an entry before the chain is allowed to continue. The check
 * happens in the constructor. It reaches the active detail-view level fragment through the
 * retained fragment's target and asks each required field view for its validity. Failing fields
 * are marked on the UI thread and recorded by display name. runCommandCall clears nextCommand on
 * failures or for an offline quick entry. handleResultInUI then posts either an info message or
 * grouped error notifications.
 */
package de.velnerex.crm.module.entity.command;

import android.view.View;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.notification.ErrorNotificationMessage;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateEntryCommand
    extends AbstractCommand
{
  /**
   * Keyed by the field's display name, so two fields sharing one name keep only the later result.
   * It holds only results that are not valid and have status ERROR or INVALID.
   */
  private Map<String, ValidVO> mInvalidFields;
  private AttributeContainerParcelable mCurrentEntry;
  /**
   * Stays null unless the target fragment is a CursorMainFragment. In that case nothing is
   * validated and the map stays empty.
   */
  private AbstractLevelFragment mLevelFragment;
  
  public ValidateEntryCommand(final AttributeContainerParcelable ac, final RetainedFragment rFragment)
  {
    Fragment f = rFragment.getTargetFragment();
    if (f instanceof CursorMainFragment)
    {
      CursorMainFragment cmf = (CursorMainFragment)f;
      // Drills through two pager adapters to the page currently shown.
      mLevelFragment = cmf.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.getCurrentFragment();
    }
    mCurrentEntry = ac;
    // Whether the entry is a quick entry selects which set of attribute names counts as required.
    List<String> requiredAttributes = AttributeMetaDataLogicController.resolveAttributeNamesFor(mCurrentEntry.entity, AttributeContainerLogicController.isQuickEntry(mCurrentEntry));
    
    mInvalidFields = new HashMap<String, ValidVO>();
    if (mLevelFragment instanceof DetailViewLevelFragment)
    {
      for (String attributeName : requiredAttributes)
      {
        // Field views are found by a view tag equal to the attribute name; names with no matching
        // IFieldView are skipped.
        View field = mLevelFragment.getView().findViewWithTag(attributeName);
        if (field instanceof IFieldView)
        {
          final IFieldView fieldView = ((IFieldView)field);
          final ValidVO valid = fieldView.isValid(fieldView.getValue(), false);
          if (!valid.mIsValid && (valid.status == ValidVO.STATUS.ERROR || valid.status == ValidVO.STATUS.INVALID))
          {
            if (fieldView instanceof AbstractFieldView)
            {
              // Changing the field's drawable touches a view, so it is posted to the UI thread.
              mLevelFragment.requireActivity().runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  ((AbstractFieldView)fieldView).setFieldStatusDrawable(valid);
                }
              });
            }
            mInvalidFields.put(fieldView.getAttributeProperties().displayName, valid);
          }
        }
      }
    }
  }

  @Override
  protected boolean runCommandCall()
  {
    boolean superSuccess = super.runCommandCall();
    // An offline quick entry drops all field errors and stops the chain, leaving handleResultInUI
    // to explain instead.
    if (!mReachable && AttributeContainerLogicController.isQuickEntry(mCurrentEntry))
    {
      mInvalidFields.clear();
      nextCommand = null;
    }
    else if (mInvalidFields.size() > 0)
    {
      // Any recorded invalid field clears nextCommand, so the chain does not continue past
      // validation.
      nextCommand = null;
    }
    
    return superSuccess;
  }

  @Override
  protected boolean handleResultInUI()
  {
    // Offline quick entry: role creation is not available
    if (mLevelFragment != null && !Utilities.isReachable(mLevelFragment.getActivity()) && AttributeContainerLogicController.isQuickEntry(mCurrentEntry))
    {
      ValidVO vVO = new ValidVO();
      vVO.mIsUserChange = true;
      vVO.status = ValidVO.STATUS.INFO;
      NotificationMessageEvent status = new NotificationMessageEvent(vVO, new SuccessNotificationMessage(mLevelFragment.getString(R.string.roleCreation_notAvailable), "RoleCreationNotAllowed"), mLevelFragment.getTag(), "", true);
      DefaultObservable.getInstance().handleNotificationMessage(status);
      mInvalidFields.clear();
      nextCommand = null;
    }
    else if (mInvalidFields != null && mInvalidFields.size() > 0)
    {
      // Fields with the same validation result are collected into one message
      Map<ValidVO, ErrorNotificationMessage> notificationsToBeSent = new HashMap<ValidVO, ErrorNotificationMessage>();
      ValidVO tmp = null;
      for (Map.Entry<String, ValidVO> invalidFieldEntry : mInvalidFields.entrySet())
      {
        tmp = invalidFieldEntry.getValue();
        // The detail message is cleared before the lookup below, where the ValidVO object itself
        // is the key.
        tmp.mIsUserChange = true;
        tmp.mValidationDetailMessage = null;
        if (notificationsToBeSent.containsKey(tmp))
        {
          // A later field with an equal result only extends the first message's detail. Example:
          // empty Name then City gives one notification whose detail ends with ", City".
          notificationsToBeSent.get(tmp).mDetailMessage += ", "+invalidFieldEntry.getKey();
        }
        else
        {
          ErrorNotificationMessage newMessage = new ErrorNotificationMessage(tmp.mValidationMessage, null, invalidFieldEntry.getKey());
          String detMessage = Utilities.isEmpty(newMessage.mDetailMessage) ? "" : newMessage.mDetailMessage;
          // Only the two generic messages get the field name appended to the detail; other
          // messages keep the detail as constructed.
          if (tmp.mValidationMessage.equals(mContext.getResources().getString(R.string.detailView_emptyRequiredFields_message))
            || tmp.mValidationMessage.equals(mContext.getResources().getString(R.string.detailView_invalidFields_message)))
          {
            detMessage += " "+invalidFieldEntry.getKey();
          }
          newMessage.mDetailMessage = detMessage;
          
          notificationsToBeSent.put(tmp, newMessage);
        }
      }
      for (Map.Entry<ValidVO, ErrorNotificationMessage> vVOEntry : notificationsToBeSent.entrySet())
      {
        // Each distinct result yields one notification, addressed by the level fragment's tag.
        DefaultObservable.getInstance().handleNotificationMessage(new NotificationMessageEvent(vVOEntry.getKey(), vVOEntry.getValue(), mLevelFragment.getTag(), "", true));
      }
    }
    return super.handleResultInUI();
  }
}
