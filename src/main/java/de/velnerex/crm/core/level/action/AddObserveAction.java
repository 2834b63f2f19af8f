/*
 * Starts observation by passing the delegate's selected entries to changeObservation with the
 * wanted state true. changeObservation takes the wanted state as a parameter and groups the
 * entries that still need changing by entity. It builds one ChangeObservationCommand per entity
 * and runs them all as a single chain on the retained fragment's command controller.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.module.observe.command.ChangeObservationCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts observing the selected entries: the server then reports their changes to this user.
 */
public class AddObserveAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public AddObserveAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_info;
    }

    @Override
    public int getStringRes() {
        return R.string.AddObserveAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // The delegate itself is passed along, so the commands take its workspace and context.
        changeObservation(mEntryActionDelegate, mEntryActionDelegate.getSelectedEntries(), retainedFragment, true);
    }

    /**
     * The observation endpoint toggles, so only the entries whose observed state differs from the
     * wanted one are sent, one command per entity.
     */
    static void changeObservation(EntryActionDelegate<AttributeContainerParcelable> delegate, List<AttributeContainerParcelable> entries,
                                  RetainedFragment retainedFragment, boolean observe) {
        // LinkedHashMap keeps entities in the order first met. For example, selecting A/1 and B/2
        // (unobserved) and A/3 (observed) with observe true gives {A:[1], B:[2]}, which makes two
        // commands.
        Map<String, List<String>> pksPerEntity = new LinkedHashMap<>();
        for (AttributeContainerParcelable entry : entries) {
            if (entry.observed != observe) {
                if (!pksPerEntity.containsKey(entry.entity)) {
                    pksPerEntity.put(entry.entity, new ArrayList<String>());
                }
                pksPerEntity.get(entry.entity).add(entry.pk);
            }
        }
        ArrayList<AbstractCommand> commands = new ArrayList<>();
        for (Map.Entry<String, List<String>> pks : pksPerEntity.entrySet()) {
            commands.add(new ChangeObservationCommand(pks.getKey(), pks.getValue(), delegate.getWorkSpace(), delegate.getDelegateContext()));
        }
        // No chain is started when nothing needs changing, such as an empty selection or entries
        // already all in the wanted state.
        if (commands.size() > 0) {
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, commands);
        }
    }
}
