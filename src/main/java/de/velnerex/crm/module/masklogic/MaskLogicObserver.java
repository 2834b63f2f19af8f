package de.velnerex.crm.module.masklogic;

import java.util.Observable;

/**
 * Process-wide hub for mask events. The detail view registers its mask logic controller here
 * while it is resumed; every registered controller receives every event and checks the fragment
 * itself.
 */
public class MaskLogicObserver extends Observable {

    private static MaskLogicObserver INSTANCE = null;

    private MaskLogicObserver() {}

    /**
     * Created on first use and kept for the life of the process.
     */
    public static MaskLogicObserver getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MaskLogicObserver();
        }
        return INSTANCE;
    }

    public void handleValueChangeEvent(MaskEventLogicController.ValueChangeEvent event) {
        setChanged();
        notifyObservers(event);
    }

    public void handleFieldValueTypedEvent(MaskEventLogicController.ValueTypedEvent event) {
        setChanged();
        notifyObservers(event);
    }

    public void handleFieldRuleCheckEvent(MaskEventLogicController.CheckFieldRuleEvent event) {
        setChanged();
        notifyObservers(event);
    }

    public void afterInsert(MaskEventLogicController.AfterInsert event) {
        setChanged();
        notifyObservers(event);
    }
}
