/*
 * Loads lookup key ranges for every attribute that uses one and stores their selectable entries as
 * metadata. Before the request, the range names are sent as the range query parameter and mapped
 * to their attribute ids in mFieldNames. When the result is written, that map decides whether a
 * range's lookup symbols are displayed. For those ranges the image ids are gathered into
 * LoadLookupSymbolCommand instances, which are appended after this command once the transaction is
 * closed.
 */
package de.velnerex.crm.module.session.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.entity.command.LoadLookupSymbolCommand;
import de.velnerex.crm.module.entity.field.vo.KeytabSetParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupSymbolParcelable;
import de.velnerex.crm.module.lookup.parcelable.KeyRangeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoadKeyRangesCommand extends AbstractLoginCommand<KeyRangeContainerParcelable> {

    /**
     * Maps each range name to the id of the attribute that requested it. If two attributes share a
     * range, the later one overwrites the earlier.
     */
    private Map<String, String> mFieldNames = new HashMap<>();

    public LoadKeyRangesCommand() {
        super("lookup/v1/keyranges", RestHttpRequestMethod.GET, KeyRangeContainerParcelable.class, "");
    }

    @Override
    protected void executeRestRequest() throws IOException {
        ArrayList<String> keyRanges = new ArrayList<>();
        ArrayList<AttributeMetaDataParcelable> attributes = AttributeMetaDataLogicController.resolveLookupKeyRanges();
        for(AttributeMetaDataParcelable attribute : attributes){
            keyRanges.add(attribute.keyRange);
            mFieldNames.put(attribute.keyRange, attribute.id);
        }
        mQueryParams.put("range", keyRanges);

        super.executeRestRequest();
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        // A response without keyRanges stores nothing and queues no symbol loads.
        if (mResultParcelable.keyRanges == null) {
            return;
        }

        ArrayList<AbstractCommand> commands = new ArrayList<>();
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        // The finally block closes the transaction even if storing or scanning a range throws.
        try {
        for (Map.Entry<String, ArrayList<KeytabSetParcelable>> entry : mResultParcelable.keyRanges.entrySet()) {
            String key = entry.getKey();
            ArrayList<KeytabSetParcelable> keyRanges = entry.getValue();
            // Non-selectable entries are removed from the same list that is stored next, so both
            // the saved JSON and the symbol scan see only selectable entries.
            keyRanges.removeIf(keytabSetParcelable -> !keytabSetParcelable.selectable);
            MetaDataLogicController.set(key ,ObjectMapperHelper.INSTANCE.getMappedJson(entry.getValue()), false);
            String fieldName = mFieldNames.get(key);
            // A range with no matching request entry gets a null field name here.
            boolean displayLookupSymbol = AttributeMetaDataLogicController.shouldDisplayLookupSymbol(fieldName);
            if (displayLookupSymbol) {
                // Collect the image ids of this range's symbols and load them with a LoadLookupSymbolCommand
                ArrayList<String> ids = new ArrayList<>();
                for (KeytabSetParcelable keytab : keyRanges) {
                    // Only IMAGE_ID symbols count, and each id is read from the symbol data under
                    // that type's string form.
                    if (keytab.symbol.type == LookupSymbolParcelable.LookupSymbolType.IMAGE_ID) {
                        ids.add(keytab.symbol.data.get(LookupSymbolParcelable.LookupSymbolType.IMAGE_ID.toString()).toString());
                    }
                }
                if(ids.size() > 0) {
                    String[] array = ids.toArray(new String[ids.size()]);
                    commands.add(new LoadLookupSymbolCommand(array, mContext));
                }
            }
        }
        } finally {
            DatabaseManager.getInstance().closeTransaction(writableDatabase);
        }

        if (commands.size() != 0) {
            // Symbol loads are appended only when at least one displayed range produced image ids.
            CommandLogicController.getINSTANCE().appendCommandsTo(this, commands);
        }
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        return false;
    }
}
