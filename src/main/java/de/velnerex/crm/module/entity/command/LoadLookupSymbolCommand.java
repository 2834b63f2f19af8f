package de.velnerex.crm.module.entity.command;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.entity.field.vo.LookupSymbolRequestParcelable;

import java.util.Map;

/**
 * Loads the images of lookup symbols and stores each Base64 image under its image id, where the
 * lookup fields resolve it.
 */
public class LoadLookupSymbolCommand extends AbstractRestCommand<LookupSymbolRequestParcelable, String> {

    /**
     * The context of the caller; the command runs with the context of its chain.
     */
    public LoadLookupSymbolCommand(String[] imageIds, Context context) {
        super("metadata/v1/lookupsymbols/images", RestHttpRequestMethod.POST, LookupSymbolRequestParcelable.class, "");
        mPayload = new LookupSymbolRequestParcelable(imageIds);
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        if (mResultParcelable.images == null) {
            return;
        }
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        for (Map.Entry<String, String> image : mResultParcelable.images.entrySet()) {
            if (image.getValue() != null) {
                MetaDataLogicController.set(image.getKey(), image.getValue(), false);
            }
        }
        DatabaseManager.getInstance().closeTransaction(writableDatabase);
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        // Runs in the background after the login, as the key ranges do.
        return false;
    }
}
