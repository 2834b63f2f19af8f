/*
 * Deletes cached HTML documents under the app's files directory when the command's result is
 * handled: the folder htmlDocs/key, or the whole htmlDocs folder when the key is empty.
 */
package de.velnerex.crm.core.level.command;

import android.content.Context;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.util.Utilities;

import java.io.File;

public class RemoveFilesFromCacheCommand extends AbstractCommand {
    private final String key;
    private Context mContext;

    public RemoveFilesFromCacheCommand(Context context, final String key) {
        mContext = context;
        this.key = key;
    }

    @Override
    public void handleResultCommandCall(boolean success) {
        super.handleResultCommandCall(success);
        // Deletion runs after super and regardless of the success flag.
        Utilities.deleteRecursive(new File(mContext.getFilesDir(), "htmlDocs" + (Utilities.isEmpty(key) ? "" : "/" + key)));
    }
}
