/*
 * Shows a string attribute as HTML in a WebView supplied to the description base view. setValue
 * turns plain text into HTML, remembers that plain text, writes the page into the document cache
 * and loads it through a file URL. setBaseValue stores its value through the same getHtml
 * conversion.
 */
package de.velnerex.crm.module.entity.field;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.WebViewHelper;

import java.io.File;

public class FieldHtmlView extends AbstractDescriptionView<WebView> {

    private String mUrl;
    private String mPlainText;

    public FieldHtmlView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FieldHtmlView(final Context context) {
        this(context, null);
    }

    public FieldHtmlView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WebView getView() {
        final WebView webView = WebViewHelper.initWebView(new WebView(getContext()),
                ((Activity) getContext()), null, false, true);

        // File and content access stay on so the cached page can load by file URL, while scripts
        // on file URLs get no file or cross-origin access.
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        return webView;
    }

    @Override
    protected DescriptionViewEvent.Kind getKind() {
        return DescriptionViewEvent.Kind.HTML;
    }

    @Override
    public void setBaseValue(final AttributeValueStringParcelable value, final FieldChangeReason reason) {
        super.setBaseValue(value, reason);

        // A null base value becomes an empty parcelable, so getHtml always has an object to write
        // into.
        if (mBaseValue == null) {
            mBaseValue = new AttributeValueStringParcelable();
        }

        mBaseValue.value = WebViewHelper.getHtml(mBaseValue.value, isEditable());
    }

    @Override
    public void setValue(AttributeValueStringParcelable value, final FieldChangeReason reason) {
        if (value == null) {
            value = new AttributeValueStringParcelable();
        }

        // mPlainText only changes when the incoming value is empty or not HTML. HTML input leaves
        // the previous plain text in place.
        if (Utilities.isEmpty(value.value) || !WebViewHelper.isHtml(value.value)) {
            mPlainText = value.value;

            if (!Utilities.isEmpty(value.value) && !WebViewHelper.isHtml(value.value)) {
                value.value = WebViewHelper.getHtml(value.value, isEditable());
            }
        }

        value.value = WebViewHelper.getHtml(value.value, isEditable());

        // For example, pk "42", fragment tag "main" and name "notes" give the file
        // htmlDocs/42_main/notes.html.
        final String path = "htmlDocs/" +
                mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry.pk + "_" + mWorkSpaceTableModel.fragmentTag;
        final String fileName = mName + ".html";
        final File file = DocumentCacheController.getInstance().
                saveFile(getContext(), path, fileName, value.value.getBytes());

        // When saveFile returns null, mUrl keeps its old value and the WebView is not reloaded,
        // but the value is still stored below.
        if (file != null) {
            mUrl = Uri.fromFile(file).toString();

            memoView.loadUrl(mUrl);
        }

        super.setValue(value, reason);
    }

    public String getPlainText() {
        return mPlainText;
    }

    public String getUrl() {
        return mUrl;
    }
}
