/*
 * Appends an OpenDocumentAction to the default action list when the stored app settings enable
 * document download and the current entry is neither new nor a draft. The settings are read as a
 * string under the "AppSettings" key and mapped to AppSettingsParcelable on every call. The nested
 * action starts a DocumentMetaDataCommand chain with the entry's key, a name for the file and the
 * level's tag.
 */
package de.velnerex.crm.core.level.action.strategy;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.command.DocumentMetaDataCommand;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.List;

/**
 * Adds the opening of the document file to the default actions of a stored document, when the
 * app settings allow document downloads. The file is opened from the document cache, or
 * downloaded first.
 */
public class DocumentEntryActionStrategy extends DefaultEntryActionStrategy {

    public DocumentEntryActionStrategy(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        super(delegate);
    }

    @Override
    protected List<IButtonAction> resolveLevelFragmentFABs(boolean offlineMode) {
        // The parent's actions come first; the document button can only be appended after them.
        List<IButtonAction> entryActions = super.resolveLevelFragmentFABs(offlineMode);

        // The null check below keeps a missing or unmappable setting from adding the button.
        AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(
                PersistenceLogicController.getString(mDelegate.getDelegateContext().getContext(), "AppSettings", ""),
                AppSettingsParcelable.class);
        // A missing workspace gives a null entry instead of an exception, and the check below then
        // adds nothing.
        AttributeContainerParcelable entry = mDelegate.getWorkSpace() != null ? mDelegate.getWorkSpace().mCurrentEntry : null;
        if (appSettings != null && appSettings.documentDownloadEnabled && entry != null
                && !AttributeContainerLogicController.isNewEntry(entry) && !AttributeContainerLogicController.isDraft(entry)) {
            OpenDocumentAction openDocumentAction = new OpenDocumentAction(mDelegate);
            // OpenDocumentAction returns true from isAvailableOffline, so this test passes in both
            // modes.
            if (!offlineMode || openDocumentAction.isAvailableOffline()) {
                entryActions.add(openDocumentAction);
            }
        }
        return entryActions;
    }

    /**
     * Opens the file of the current document. Offline, only a file already in the cache opens.
     */
    static class OpenDocumentAction implements IButtonAction {

        /**
         * Cleared by dispose; execute reaches the workspace and the level through it.
         */
        private EntryActionDelegate<AttributeContainerParcelable> mDelegate;

        OpenDocumentAction(EntryActionDelegate<AttributeContainerParcelable> delegate) {
            mDelegate = delegate;
        }

        @Override
        public int getDrawableRes() {
            return R.drawable.ic_document;
        }

        @Override
        public int getStringRes() {
            return R.string.OpenDocumentAction_title;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public void execute(RetainedFragment retainedFragment) {
            // Works on the workspace's current entry only, never on the selection.
            AttributeContainerParcelable entry = mDelegate.getWorkSpace().mCurrentEntry;
            // The document's identifying name (its file name) finds the cached file offline; online
            // the server's metadata names the file.
            AttributeValueStringParcelable documentName = new AttributeValueStringParcelable();
            // Falls back to getDisplay when the identifying name is empty, e.g. an entry with no
            // identifying name and the display "Offer.pdf" passes "Offer.pdf".
            documentName.value = !Utilities.isEmpty(entry.identifyingDisplayName) ? entry.identifyingDisplayName : entry.getDisplay();
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment,
                    new DocumentMetaDataCommand(entry.pk, documentName, mDelegate.getDelegateContext().getTag()));
        }

        @Override
        public void dispose() {
            mDelegate = null;
        }
    }
}
