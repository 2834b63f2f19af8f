package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.command.CloseDoubletNotificationCommand;
import de.velnerex.crm.core.notification.WarningNotificationMessage;
import de.velnerex.crm.module.entity.NotificationMessageListAdapter;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.entity.parcelable.DoubletsResultParcelable;
import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;

/**
 * Asks the server how many stored entries could be doublets of the entry being typed. When there
 * are some, a banner says so; tapping it opens the doublets list of the detail view. Without
 * doublets the banner is closed. The check runs in the background, so failures stay silent.
 */
public class CheckDoubletsCommand extends AbstractRestCommand<CountResultParcelable, String> {

    /**
     * The id of the doublets banner, which CloseDoubletNotificationCommand closes.
     */
    public static final String NOTIFICATION_ID = "doubletsFound";

    public CheckDoubletsCommand(WorkSpaceWriteParameterParcelable writeParameter, String fragmentTag) {
        super("workspace/v1/doublets/count", RestHttpRequestMethod.POST, CountResultParcelable.class, fragmentTag);
        mPayload = writeParameter;
    }

    @Override
    protected boolean handleResultInUI() {
        final int count = mResultParcelable != null ? mResultParcelable.count : 0;
        if (count > 0) {
            ValidVO validVO = new ValidVO();
            validVO.mIsUserChange = true;
            validVO.status = ValidVO.STATUS.WARN;
            final String fragmentTag = mFragmentTag;
            WarningNotificationMessage message = new WarningNotificationMessage(
                    mContext.getResources().getQuantityString(R.plurals.doubletsFound_message, count, count),
                    "", NOTIFICATION_ID) {
                @Override
                public void messageSelected(NotificationMessageListAdapter adapter) {
                    super.messageSelected(adapter);
                    DefaultObservable.getInstance().handleDoubletsCountResult(new DoubletsResultParcelable(count, fragmentTag));
                }
            };
            DefaultObservable.getInstance().handleNotificationMessage(new NotificationMessageEvent(validVO, message, mFragmentTag, "", true));
        } else {
            CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, new CloseDoubletNotificationCommand());
        }
        return super.handleResultInUI();
    }

    @Override
    public void handleErrorInUI() {
        this.nextCommand = null;
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        return false;
    }
}
