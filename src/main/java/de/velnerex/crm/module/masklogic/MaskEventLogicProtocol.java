/*
 * Routes java.util.Observer notifications to four typed callbacks, one for each event class of
 * MaskEventLogicController. Subclasses implement the four methods and are registered as observers,
 * and update picks the callback by the event's runtime type.
 */
package de.velnerex.crm.module.masklogic;

import java.util.Observable;
import java.util.Observer;

/**
 * What a mask logic controller reacts to. As an observer of MaskLogicObserver it hands each event
 * to the method of its kind; other objects are ignored.
 */
public abstract class MaskEventLogicProtocol implements Observer {

    public abstract void fieldValueTyped(MaskEventLogicController.ValueTypedEvent valueTypedEvent);

    public abstract void fieldValueChanged(MaskEventLogicController.ValueChangeEvent valueChangeEvent);

    public abstract void fieldRuleCheck(MaskEventLogicController.CheckFieldRuleEvent checkFieldRuleEvent);

    public abstract void afterInsert(MaskEventLogicController.AfterInsert afterInsert);

    @Override
    public void update(Observable observable, Object event) {
        // The checks run in this order and at most one callback runs. An event that matches none
        // of them, including null since instanceof is false for null, is dropped without error.
        if (event instanceof MaskEventLogicController.ValueTypedEvent) {
            fieldValueTyped((MaskEventLogicController.ValueTypedEvent) event);
        } else if (event instanceof MaskEventLogicController.ValueChangeEvent) {
            fieldValueChanged((MaskEventLogicController.ValueChangeEvent) event);
        } else if (event instanceof MaskEventLogicController.CheckFieldRuleEvent) {
            fieldRuleCheck((MaskEventLogicController.CheckFieldRuleEvent) event);
        } else if (event instanceof MaskEventLogicController.AfterInsert) {
            afterInsert((MaskEventLogicController.AfterInsert) event);
        }
    }
}
