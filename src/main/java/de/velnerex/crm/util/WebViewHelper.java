/*
 * Prepares HTML for display and configures a WebView for it. getHtml wraps plain text in a styled
 * page, or adds the style block to HTML lacking one. initWebView turns on JavaScript and DOM
 * storage and installs a client that answers certificate errors with a dialog and routes each
 * clicked link. Such a link is blocked when offline, loaded in place for server info-board pages
 * and file URLs, or handed to the CRM link handler, the mail view or an external app.
 */
package de.velnerex.crm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.FieldMailView;

public class WebViewHelper
{
    public static boolean isHtml(String text)
    {
        // A case-sensitive substring test, so "<HTML" is not recognised and the text is treated as
        // plain.
        return text.contains("<html");
    }

    public static String getHtml(String html, boolean darkText)
    {

        // darkText picks black body text, otherwise mid grey; the block goes into the page head.
        String htmlStyle = "<style type=\"text/css\"> body {" + "  color: " + (darkText ? "#000000" : "#7f7f7f") + ";" +
                "  margin:8; padding:0; " +
                "      font-size: 13pt; " +
                "     } " +
                "  </style>";


        if (Utilities.isEmpty(html) || !WebViewHelper.isHtml(html))
        {
            // Plain or empty text is wrapped in a full page, with each line break turned into
            // <br>, e.g. "a\nb" gets the body "a<br>b".
            html = "<html><head>" + htmlStyle + "</head><body>" + (!Utilities.isEmpty(html) ? html.replaceAll("\\R", "<br>") : "") + "</body></html>";
        }
        else
        {
            if (!html.contains("<style"))
            {
                // With a <head> tag the style goes right after it; without one, a new head holding
                // the style is inserted right after the closing '>' of the <html tag, so
                // attributes such as <html lang="de"> are kept.
                String tagToSearch = html.contains("<head>") ? "<head>" : "<html>";

                int tagEnd = html.contains("<head>") ? html.indexOf(tagToSearch) + tagToSearch.length() : html.indexOf('>', html.indexOf("<html")) + 1;
                String subOne = html.substring(0, tagEnd);
                String subTwo = html.substring(tagEnd);

                html = subOne + (!html.contains("<head>") ? "<head>" : "") + htmlStyle + (!html.contains("<head>") ? "</head>" : "") + subTwo;

            }
        }
        return html;
    }

    public static WebView initWebView(WebView infoBoardWebView, final Activity activity, final CursorMainFragment fragment, boolean darkText, boolean setBackground)
    {

        if (setBackground)
        {
            // The background colour and the scrollbars below all follow darkText: grey_200 with
            // scrollbars on, or white with them off.
            infoBoardWebView.setBackgroundColor(ContextCompat.getColor(activity, darkText ? R.color.color_grey_200 : R.color.white));
        }

        infoBoardWebView.setHorizontalScrollBarEnabled(darkText);
        infoBoardWebView.setVerticalScrollBarEnabled(darkText);
        infoBoardWebView.setScrollbarFadingEnabled(darkText);

        infoBoardWebView.getSettings().setJavaScriptEnabled(true);
        infoBoardWebView.getSettings().setDomStorageEnabled(true);
        infoBoardWebView.getSettings().setBuiltInZoomControls(false);
        infoBoardWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        infoBoardWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onReceivedSslError(final WebView webView, final SslErrorHandler handler, final SslError error)
            {

                // The message string is looked up by name from the certificate-failure status
                // code.
                String errorResID = "error_http_" + RestStatus.CERTIFICATE_FAILURE.getStatusCode();
                int integer = activity.getResources().getIdentifier(errorResID, "string", activity.getPackageName());

                final AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                builder.setMessage(integer);
                builder.setPositiveButton("continue", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // a page whose certificate fails is not loaded, as for the REST calls
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String link)
            {
                // While offline mode is enabled and the host is unreachable, every link is
                // swallowed and the offline state is raised instead of navigating.
                if ((fragment != null) && (fragment.mIsOfflineModeEnabled) && (!Utilities.isReachable(activity)))
                {
                    DefaultObservable.getInstance().setOfflineEnabled(true);
                    return true;
                }

                if (link.startsWith(ConnectionSettings.getServerUrl(activity) + "infoboard/"))
                {
                    return false;
                }
                else if (null != fragment && LinkHandler.isCrmLink(link, webview.getContext()))
                {
                    LinkHandler.openLink(fragment, link);

                }
                else if (link.startsWith("mailto"))
                {
                    FieldMailView.sendMail(link, activity);
                }
                else if (!link.contains("file://"))
                {
                    // Other links open in an external app, but only if one resolves the intent;
                    // otherwise the click is ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                    if (null != intent.resolveActivity(activity.getPackageManager()))
                    {
                        activity.startActivity(intent);
                    }
                }
                else
                {
                    return false;
                }

                return true;
            }
        });

        return infoBoardWebView;


    }
}
