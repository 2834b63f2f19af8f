/*
 * Adds newly written text to the top of an HTML file on local storage that backs an editor field,
 * then announces a change of that field. The file named by the URI is read as UTF-8, and plain
 * content is wrapped into an HTML document. The new text, plus a header with author and time when
 * there was earlier content, goes right after the opening body tag. The result is stored through
 * DocumentCacheController, and a ValueChangeEvent is sent through DefaultObservable.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.UserInfoParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Handles html value from html editor after editing
 */
public class HandleHtmlEditorTextCommand extends AbstractCommand
{
    /**
     * File URI string. It names the file that is edited and is also the value sent in the change
     * event.
     */
    private String mWebViewValue;
    private final String mSourceTag;
    private AttributeMetaDataParcelable mAmd;
    /**
     * HTML fragment placed first in the body, ahead of the header and the old content.
     */
    private String mAppendedHtmlText;

    public HandleHtmlEditorTextCommand(String webViewValue, String sourceTag, AttributeMetaDataParcelable amd, String appendedHtmlText)
    {
        mWebViewValue = webViewValue;
        mSourceTag = sourceTag;
        mAmd = amd;
        mAppendedHtmlText = appendedHtmlText;
    }

    @Override
    protected boolean handleResultInUI()
    {
        SimpleDateFormat df = new SimpleDateFormat(mContext.getString(R.string.dateTimeFormat),
                Locale.getDefault());
        File src = new File(URI.create(mWebViewValue));

        String result = null;
        try
        {
            // If the file does not exist yet, result stays null and the file is written as an empty
            // wrapped document holding only the new text.
            result = Utilities.readFile(src, "UTF-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A read failure on a file that exists ends the command without writing, so its
            // content is not replaced. If the file does not exist, processing continues.
            if (src.exists())
            {
                return super.handleResultInUI();
            }
        }

        StringBuilder html = new StringBuilder();
        html.append(mAppendedHtmlText);

        // The header with the current user's full name and a timestamp is only added when
        // Utilities.isEmptyHtml reports earlier content that the new text must be set apart from.
        if (!Utilities.isEmptyHtml(result))
        {
            html.append("<br>"); // new comment begins in a new line
            html.append(String.format(mContext.getString(R.string.memoView_commentHeader),
                    ObjectMapperHelper.INSTANCE.getMappedParcelable(
                            PersistenceLogicController.getString(mContext, "UserInformation", ""),
                            UserInfoParcelable.class).fullUserName,
                    df.format(new Timestamp(System.currentTimeMillis()))));
            html.append("<br><br>");
        }

        String fileContent = result;

        // wrap plain text into an HTML document
        if (fileContent == null || fileContent.contains("<html>") == false)
        {
            fileContent = "<html><body><p>";
            fileContent += result != null ? result : "";
            fileContent += "</p></body></html>";
        }

        // Example: for "<html><body><p>old</p></body></html>", "<body" is found at index 6 and ">"
        // at index 11, so the new HTML goes right after "<body>" and before "<p>old". Content that
        // has no body tag is stored without the new text.
        int startIndex = fileContent.indexOf("<body");

        if (startIndex != -1)
        {
            int endIndex = fileContent.indexOf(">", startIndex);

            fileContent = fileContent.substring(0, endIndex + 1) + html.toString()
                    + fileContent.substring(endIndex + 1);
        }

        DocumentCacheController.getInstance().storeFileContent(src, src.getName(),
                fileContent.getBytes());

        // The event value is the file URI, not the new content. Listeners for mSourceTag receive
        // the file reference under the given metadata.
        AttributeValueStringParcelable avp = new AttributeValueStringParcelable();
        avp.value = mWebViewValue;

        ValueChangeEvent valueChgEvent = new ValueChangeEvent(mSourceTag, mAmd, avp);

        DefaultObservable.getInstance().handleValueChange(valueChgEvent);

        return super.handleResultInUI();
    }
}
