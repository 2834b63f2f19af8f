package de.velnerex.crm.module.entity;

/**
 * Hands an event that a DetailViewLevelFragment observed to the strategy chosen for its type.
 */
public class DetailViewEventLogicController {

    private final DetailViewEventStrategy mStrategy;

    public DetailViewEventLogicController(DetailViewEventStrategy strategy) {
        mStrategy = strategy;
    }

    public void handleEvent(DetailViewLevelFragment detailViewLevelFragment, Object event) {
        mStrategy.handleEvent(detailViewLevelFragment, event);
    }
}
