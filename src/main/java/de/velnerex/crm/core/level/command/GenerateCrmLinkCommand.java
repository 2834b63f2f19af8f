/*
 * Fetches the web and desktop links for one entity with a REST GET. In the UI step it opens a mail
 * intent that carries these links both as HTML and as plain text.
 */
package de.velnerex.crm.core.level.command;

import android.content.Intent;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.entity.parcelable.LinkParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Creates a CRM link to a given entity and hands it to a mail intent
 */
public class GenerateCrmLinkCommand extends AbstractRestCommand<LinkParcelable, String>
{
    String mDisplayName;

    public GenerateCrmLinkCommand(String entityName, String pk, String displayName)
    {
        // The entity name and then the primary key are added as path parameters after the base
        // path. The response is mapped to LinkParcelable.
        super("link/v1/links/entity", RestHttpRequestMethod.GET,
                LinkParcelable.class, "");

        mPathParams.add(entityName);
        mPathParams.add(pk);
        mDisplayName = displayName;
    }

    @Override
    protected boolean handleResultInUI()
    {
        String webLinkTitle = mContext.getResources().getString(R.string.webLink) + ": ";
        String desktopLinkTitle = mContext.getResources().getString(R.string.desktopLink) + ": ";
        
        StringBuilder sb = new StringBuilder();
        sb.append(webLinkTitle);
        // This builder feeds only the plain-text extra. There each anchor shows its own URL as
        // visible text before Utilities.text2Html converts the whole string.
        sb.append("<a href=\"" + mResultParcelable.webLink +  "\">" + mResultParcelable.webLink + "</a> <br>");
        sb.append(desktopLinkTitle);
        sb.append("<a href=\"" + mResultParcelable.desktopLink +  "\">" + mResultParcelable.desktopLink + "</a> <br>");

        // The HTML extra differs from the plain-text one because both anchors show mDisplayName as
        // their visible text instead of the URL.
        String links =   
                webLinkTitle + "<a href=\"" + mResultParcelable.webLink +  "\">" + mDisplayName + "</a> <br>"
                + desktopLinkTitle +   "<a href=\"" + mResultParcelable.desktopLink +  "\">" + mDisplayName + "</a> <br>";

        // The SENDTO intent gets both text extras and is launched through
        // Utilities.startMailIntent with the command's context.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, links);
        intent.putExtra(Intent.EXTRA_TEXT, Utilities.text2Html(sb.toString()));
        Utilities.startMailIntent(mContext, intent);
        
        return super.handleResultInUI();
    }

}
