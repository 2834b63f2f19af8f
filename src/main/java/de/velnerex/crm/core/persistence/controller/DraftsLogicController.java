/*
 * Builds the list of locally stored drafts that still need saving and queues one save command per
 * draft after a given command. resolveDraftsWorkSpace loads the drafts workspace or builds an
 * empty one in memory. handleDrafts passes it to getDrafts, which drops locked drafts unless asked
 * and drafts whose draft date is not after their failure date.
 * resolveAttributeContainerDisplayName separately joins up to five filled attribute values of a
 * container into a label.
 */
package de.velnerex.crm.core.persistence.controller;

import android.util.Log;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.command.SaveDraftCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DraftsLogicController {

    public static final String DRAFT_ENTITY_NAME = "Drafts_WorkSpace";

    /**
     * Attribute type names whose values are never used in a display name; compared against each
     * metadata's _type by string equality.
     */
    private static String[] DISPLAYNAME_IGNORE_FIELDS = {
            AttributeType.EDITOR_PANE.name(),
            AttributeType.HTML_EDITOR.name(),
            AttributeType.IMAGE_SELECTION_FIELD.name(),
            AttributeType.JCHECK_BOX.name(),
            AttributeType.JRADIO_BUTTON.name(),
            AttributeType.LIST_VIEW.name(),
            AttributeType.PASSWORD_FIELD.name()
    };

    /**
     * Reads the workspace with ID Drafts_WorkSpace; if none is stored, returns a new empty one
     * that allows insert and remove but is not written to the database.
     */
    public static WorkSpaceParcelable resolveDraftsWorkSpace() {

        WorkSpaceParcelable draftsWorkSpace = DatabaseManager.getInstance()
                .readSingleEntry(WorkSpaceParcelable.class, new Predicate(
                        new Condition("ID", DRAFT_ENTITY_NAME)));

        if (draftsWorkSpace == null) {
            draftsWorkSpace = new WorkSpaceParcelable();

            draftsWorkSpace.elements = new ArrayList<AttributeContainerParcelable>();

            draftsWorkSpace.metaData = new WorkSpaceMetaDataParcelable();
            draftsWorkSpace.metaData.insertAllowed = true;
            draftsWorkSpace.metaData.removeAllowed = true;
            draftsWorkSpace.metaData.entity = DRAFT_ENTITY_NAME;
            draftsWorkSpace.metaData.id = DRAFT_ENTITY_NAME;
        }

        // Both the stored and the new workspace are unregistered from DefaultObservable's
        // observers before being returned.
        DefaultObservable.getInstance().deleteObserver(draftsWorkSpace);

        return draftsWorkSpace;
    }

    public static void handleDrafts(
            AbstractCommand commandToAppendTo,
            RetainedFragment retainedFragment,
            boolean handleRelations,
            boolean showOverviewLevelWhenFinished,
            boolean triggerCommands) {

        // When commands are not to be triggered, no drafts are read at all.
        if (!triggerCommands) {
            return;
        }

        // showOverviewLevelWhenFinished is passed as getDrafts' includeLocked flag, so locked
        // drafts are only saved when it is true.
        ArrayList<DraftParcelable> drafts = getDrafts(DraftsLogicController.resolveDraftsWorkSpace(), showOverviewLevelWhenFinished);
        ArrayList<AbstractCommand> saveDraftCommands = new ArrayList<AbstractCommand>();

        if (drafts != null) {
            for (DraftParcelable draft : drafts) {
                saveDraftCommands.add(new SaveDraftCommand(retainedFragment.getActivity(),
                        draft, handleRelations, ""));
            }
        }

        // getDrafts returns null for an empty workspace, leaving the list empty, and nothing is
        // appended then.
        if (saveDraftCommands.size() > 0) {
            retainedFragment.getCommandLogicController().appendCommandsTo(commandToAppendTo, saveDraftCommands);
        }

    }

    /**
     * Returns null, not an empty list, when the workspace has no elements; elements that are not
     * DraftParcelable are ignored.
     */
    private static ArrayList<DraftParcelable> getDrafts(WorkSpaceParcelable draftsWorkSpace, boolean includeLocked) {
        if (draftsWorkSpace.elements == null || draftsWorkSpace.elements.size() == 0) {
            return null;
        }

        ArrayList<DraftParcelable> drafts = new ArrayList<DraftParcelable>();
        for (AttributeContainerParcelable ac : draftsWorkSpace.elements) {
            if (ac instanceof DraftParcelable) {
                DraftParcelable draft = (DraftParcelable) ac;

                // Locked drafts are skipped unless explicitly included
                if (!includeLocked && draft.isLocked) {
                    continue;
                }

                // The pattern expects an ISO-like timestamp with a numeric zone, such as
                // 2020-01-02T10:00:00+0100.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

                try {

                    // A draft missing either date is kept; with both present it is kept only if
                    // draftDate is strictly later, so equal times drop it.
                    if(draft.draftDate != null && draft.failureDate != null) {
                        Date draftDate;
                        Date failureDate;

                        draftDate = formatter.parse(draft.draftDate);
                        failureDate = formatter.parse(draft.failureDate);

                        if (draftDate.after(failureDate)) {
                            drafts.add(draft);
                        }
                    }
                    else {
                        drafts.add(draft);
                    }
                } catch (ParseException e) {
                    Log.e(DraftsLogicController.class.getName(), "Error while trying to resolve drafts where draftDate is later than downloadDate!", e);
                }
            }
        }

        return drafts;
    }

    public static String resolveAttributeContainerDisplayName(AttributeContainerParcelable ac) {
        String acDisplayName = "";

        // Values are taken in the order of the entity's attribute metadata list, not the order of
        // the container's value map.
        List<AttributeMetaDataParcelable> attributeMetaDatas = AttributeMetaDataLogicController.resolveAttributeMetaDataListFor(ac.entity);

        int displayNamePlaceHolder = 0;
        for (AttributeMetaDataParcelable aMD : attributeMetaDatas) {
            // Checked before each metadata entry, so at most five values are joined: after the
            // fifth the counter is 5 and the loop stops.
            if (displayNamePlaceHolder > 4) {
                break;
            }

            if (!Arrays.asList(DISPLAYNAME_IGNORE_FIELDS).contains(aMD._type)) {

                for (Map.Entry<String, AbstractAttributeValueParcelable> entry : ac.values.entrySet()) {
                    // String values must be non-empty per Utilities.isEmpty; other value types
                    // only need a non-null value. Map keys are unique, so each metadata adds at
                    // most one value.
                    if (entry.getKey().equals(aMD.id) && (entry.getValue() instanceof AttributeValueStringParcelable ? !Utilities.isEmpty(((AttributeValueStringParcelable) entry.getValue()).value) : entry.getValue().value != null)) {

                        // For values Smith and Berlin this builds "Smith, Berlin, ", and the
                        // trailing ", " is cut below to give "Smith, Berlin".
                        acDisplayName = acDisplayName + entry.getValue().toString() + ", ";
                        displayNamePlaceHolder++;
                    }
                }
            }
        }

        // Strip the trailing separator
        if (acDisplayName.length() >= 2) {
            acDisplayName = acDisplayName.substring(0, acDisplayName.length() - 2);
        }

        if (acDisplayName.isEmpty()) {
            acDisplayName = "No DisplayName";
        }

        return acDisplayName;
    }
}
