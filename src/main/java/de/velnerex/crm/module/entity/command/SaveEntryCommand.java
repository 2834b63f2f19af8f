/*
 * Saves the entry being edited as a draft and persists it. runCommandCall stamps the draft and
 * puts it into the drafts workspace. It then reconciles that workspace with the base workspace and
 * writes both inside one database transaction before queuing a follow-up command. handleResultInUI
 * runs afterwards and reads mDraftsWorkSpace, which only runCommandCall sets, so the call step
 * must come first.
 */
package de.velnerex.crm.module.entity.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.command.CloseDoubletNotificationCommand;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SaveEntryCommand
    extends AbstractCommand
{
  private WorkSpaceParcelable mWorkSpace;
  /**
   * Only matters offline: it decides whether a ChangeInfoCommand is queued after saving.
   */
  private boolean mUpdateMask;
  private DraftParcelable mDraft;
  private WorkSpaceParcelable mDraftsWorkSpace;
  
  public SaveEntryCommand(final DraftParcelable ac, final WorkSpaceParcelable workSpace, final boolean updateMask, final String fTag)
  {
    mDraft = ac;
    mWorkSpace = workSpace;
    mUpdateMask = updateMask;
    mFragmentTag = fTag;
  }

  @Override
  protected boolean runCommandCall()
  {
    // The parent's result is taken first and returned unchanged; nothing below alters it.
    boolean superSuccess = super.runCommandCall();
    
    WorkSpaceLogicController.clearStatusMessages(mDraft);
    mDraft.draftDate = Utilities.getTime(System.currentTimeMillis());
    // New entries get a name resolved from the draft's content; existing entries keep the display
    // name the current entry already has.
    mDraft.displayName = AttributeContainerLogicController.isNewEntry(mWorkSpace.mCurrentEntry) ? DraftsLogicController.resolveAttributeContainerDisplayName(mDraft) : mWorkSpace.mCurrentEntry.displayName;
    if (!"Drafts_WorkSpace".equals(mWorkSpace.metaData.id))
    {
      mDraft.baseWspId = mWorkSpace.metaData.id;
    }
    // A save made from inside the drafts workspace keeps the old baseWspId and marks the draft
    // locked; any other workspace becomes its base.
    mDraft.isLocked = "Drafts_WorkSpace".equals(mWorkSpace.metaData.id);
    mDraftsWorkSpace = DraftsLogicController.resolveDraftsWorkSpace();
    // An existing draft with the same pk is replaced in place so its position holds; a new one
    // goes to the front. Example: drafts [A,B,C] saving B gives [A,B',C], saving D gives
    // [D,A,B,C].
    if (mDraftsWorkSpace.elements.size() != 0)
    {
      int existingEntryIdx = -1;
      for (int i=0 ; i<mDraftsWorkSpace.elements.size() ; i++)
      {
        if (mDraftsWorkSpace.elements.get(i).pk.equals(mDraft.pk))
        {
          existingEntryIdx = i;
          break;
        }
      }
      if (existingEntryIdx != -1)
      {
        mDraftsWorkSpace.elements.remove(existingEntryIdx);
        mDraftsWorkSpace.elements.add(existingEntryIdx, mDraft);
      }
      else
      {
        mDraftsWorkSpace.elements.add(0, mDraft);
      }
    }
    else
    {
      mDraftsWorkSpace.elements.add(mDraft);
    }
    mDraftsWorkSpace.mCurrentEntry = mDraft;
    
    // Hands the edited values to the base workspace's current entry, so the base workspace is
    // written with the same values as the draft.
    mWorkSpace.mCurrentEntry.values = mDraft.values;
    
    // Both workspace writes below happen between this open and the close after the drafts
    // workspace is written.
    SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
    if (!"Drafts_WorkSpace".equals(mWorkSpace.metaData.id))
    {
      // Drafts also present in the base wsp are replaced by the base wsp's elements
      List<AttributeContainerParcelable> shifted = new ArrayList<AttributeContainerParcelable>();
      AttributeContainerParcelable temp = null;
      // Walking backwards keeps the indexes valid while drafts are removed by index.
      for (int i=mWorkSpace.elements.size()-1 ; i>=0 ; i--)
      {
        temp = mWorkSpace.elements.get(i);
        for (int j=mDraftsWorkSpace.elements.size()-1 ; j>=0 ; j--)
        {
          if (temp.pk.equals(mDraftsWorkSpace.elements.get(j).pk))
          {
            shifted.add(temp);
            mDraftsWorkSpace.elements.remove(j);
          }          
        }
        // Incorporate current ac in base wsp
        if (temp.pk.equals(mWorkSpace.mCurrentEntry.pk))
        {
          mWorkSpace.elements.remove(i);
          mWorkSpace.elements.add(i, mWorkSpace.mCurrentEntry);
        }
      }
      // Moved entries go to the tail in reverse base order, so base [P1,P2] appends P2 then P1.
      // The loop below swaps the one matching the draft's pk back to the draft object. The saved
      // draft therefore ends up at the end.
      mDraftsWorkSpace.elements.addAll(shifted);
      
      // The base workspace is only written when it is not the drafts workspace itself.
      DatabaseManager.getInstance().create(mWorkSpace, false);
    }
    // Incorporate current ac in drafts wsp
    for (int i=mDraftsWorkSpace.elements.size()-1 ; i>=0 ; i--)
    {
      if (mDraftsWorkSpace.elements.get(i).pk.equals(mDraftsWorkSpace.mCurrentEntry.pk))
      {
        mDraftsWorkSpace.elements.remove(i);
        mDraftsWorkSpace.elements.add(i, mDraftsWorkSpace.mCurrentEntry);
      }
    }
    DatabaseManager.getInstance().create(mDraftsWorkSpace, false);
    DatabaseManager.getInstance().closeTransaction(db);
    
    List<AbstractCommand> nextChain = new ArrayList<AbstractCommand>();
    // Online, a doublet-notification close follows. Offline, ChangeInfoCommand is queued only when
    // mUpdateMask is set, flagged true when the draft carries a non-empty baseAC.
    if (mReachable)
    {
      nextChain.add(new CloseDoubletNotificationCommand());
    }
    else
    {
      if (mUpdateMask)
      {
        nextChain.add(new ChangeInfoCommand(mDraft.pk, mWorkSpace.metaData.id, mFragmentTag, !Utilities.isEmpty(mDraft.baseAC)));
      }
    }
    // Nothing is appended when neither branch added a command.
    if (nextChain.size() > 0)
    {
      CommandLogicController.getINSTANCE().appendCommandsTo(this, nextChain);
    }
    
    return superSuccess;
  }

  @Override
  protected boolean handleResultInUI()
  {
    // Update the draft list
    DefaultObservable.getInstance().handleDraftList(mDraftsWorkSpace.elements.size());
    // Offline: inform the user that the entry was saved as draft
    if (!mReachable)
    {
      ValidVO vVO = new ValidVO();
      vVO.mIsUserChange = true;
      vVO.status = ValidVO.STATUS.INFO;
      // The saved-as-draft info carries mFragmentTag from the constructor and the key
      // "draftSaved".
      NotificationMessageEvent status = new NotificationMessageEvent(vVO, new SuccessNotificationMessage(mContext.getString(R.string.detailView_savedAsDraft_message), "draftSaved"), mFragmentTag, "", true);
      DefaultObservable.getInstance().handleNotificationMessage(status);
    }
    return super.handleResultInUI();
  }
}
