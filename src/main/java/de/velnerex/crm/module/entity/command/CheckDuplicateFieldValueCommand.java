/*
 * Posts a field value to the field's unique-check endpoint and feeds the outcome back into that
 * field's validation. The constructor builds the URL from the field name and disposes any status
 * already on the value before sending. On success the status is disposed again; on error the
 * returned duplicate message is appended to the value's status messages. Both handlers then re-run
 * the field view's validity check and publish a VerifyEvent through the shared DefaultObservable,
 * so the parent fragment sees the new state.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.VerifyEvent;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.parcelable.DuplicateFieldValueMessageParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;

import java.util.ArrayList;

public class CheckDuplicateFieldValueCommand extends AbstractRestCommand<DuplicateFieldValueMessageParcelable, String> {

    private final AbstractFieldView<AbstractAttributeValueParcelable> mFieldView;

    public CheckDuplicateFieldValueCommand(AbstractFieldView fieldView, AbstractAttributeValueParcelable valueParcelable, String tag) {
        // The field name becomes a path segment, so a field named email posts to
        // validation/v1/fields/email/unique.
        super("validation/v1/fields/" + fieldView.getName() + "/unique"
                , RestHttpRequestMethod.POST, DuplicateFieldValueMessageParcelable.class, tag);

        mFieldView = fieldView;

        //clear the previous status before the value is sent
        if (valueParcelable != null && valueParcelable.status != null) {
            valueParcelable.status.dispose();
        }

        mPayload = valueParcelable;
    }

    @Override
    protected boolean handleResultInUI() {

        AbstractAttributeValueParcelable value = (AbstractAttributeValueParcelable)mPayload;

        // A value that arrived without a status gets an empty one, so the dispose and the validity
        // check below always have an object to work on.
        if (value.status == null) {
            value.status = new StatusParcelable();
        }

        value.status.dispose();

        //notify the parent fragment again of the verification action
        DefaultObservable.getInstance().handleVerifyInput(new VerifyEvent(mFieldView, mFieldView.isValid(value, false), mFragmentTag, true));

        // The base handler's return value is passed through unchanged.
        return super.handleResultInUI();
    }

    @Override
    public void handleErrorInUI() {

        //the field view has no edit text anymore, so there is nothing to update
        if (mFieldView.mEditText == null) {
            return;
        }

        AbstractAttributeValueParcelable value = (AbstractAttributeValueParcelable)mPayload;

        // The status and its message list are both created on demand, so the server's duplicate
        // message can be appended even to a value that never had one.
        if (value.status == null) {
            value.status = new StatusParcelable();
        }

        if (value.status.messages == null) {
            value.status.messages = new ArrayList<>();
        }

        ((AbstractAttributeValueParcelable)mPayload).status.messages.add(mResultParcelable);

        //notify the parent fragment again of the verification action
        DefaultObservable.getInstance().handleVerifyInput(new VerifyEvent(mFieldView, mFieldView.isValid(value, false), mFragmentTag, true));
    }
}
