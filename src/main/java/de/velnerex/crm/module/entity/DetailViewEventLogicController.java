package de.velnerex.crm.module.entity;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;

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

    /**
     * Hands a value from a level opened over a detail view (memo, HTML, image, signature) back to the
     * detail view whose tag is the event's source tag. A detail view listens to DefaultObservable
     * only while it is the resumed level, so one that lies under the sending level in the container
     * gets the event directly; in any other case the event goes through the observable.
     */
    public static void handValueToSourceLevel(LevelContainerFragment container, ValueChangeEvent event) {
        if (container != null && container.mLevelPagerAdapter != null && event.getSourceTag() != null) {
            for (AbstractLevelFragment level : container.mLevelPagerAdapter.mFragments) {
                if (level instanceof DetailViewLevelFragment && event.getSourceTag().equals(level.getTag())
                        && !level.isResumed() && level.getView() != null) {
                    ((DetailViewLevelFragment) level).update(DefaultObservable.getInstance(), event);
                    return;
                }
            }
        }
        DefaultObservable.getInstance().handleValueChange(event);
    }
}
