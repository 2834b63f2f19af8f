package de.velnerex.crm.core.level;

/**
 * Hands an event that CursorMainFragment observed to the strategy chosen for its type.
 */
public class CursorMainFragmentEventLogicController {

    private final CursorMainFragmentEventStrategy mStrategy;

    public CursorMainFragmentEventLogicController(CursorMainFragmentEventStrategy strategy) {
        mStrategy = strategy;
    }

    public void handleEvent(CursorMainFragment mainFragment, Object event) {
        mStrategy.handleEvent(mainFragment, event);
    }
}
