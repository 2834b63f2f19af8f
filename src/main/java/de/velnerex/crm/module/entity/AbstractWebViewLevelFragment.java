/*
 * Base for level fragments built around a WebView. onCreateView inflates the subclass layout and
 * initialises the WebView. onActivityCreated restores the last content string and calls
 * handleWebView with an offline flag taken from the host activity's connectivity state.
 * setOfflineEnabled calls handleWebView again whenever the offline state changes, so subclasses
 * switch their content there.
 */
package de.velnerex.crm.module.entity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.WebViewHelper;

public abstract class AbstractWebViewLevelFragment extends AbstractFabLevelFragment {
    public WebView mWebView;
    protected String mWebViewUrl;

    public abstract int getWebViewResourceID();

    /**
     * Initialise webview and specific compatibility settings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);

        mWebView = view.findViewById(getWebViewResourceID());
        // The WebView is initialised before the view is returned, so the first handleWebView call
        // finds it ready.
        WebViewHelper.initWebView(mWebView, getActivity(), getRetainedVO().mCursorMainFragment, false, true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mWebViewUrl = savedInstanceState.getString("webview_url");
        }
        // Casts the host to ConnectionChangeReceiverActivity. This fails with a ClassCastException
        // in any other activity.
        handleWebView(!((ConnectionChangeReceiverActivity)getActivity()).isConnected());
    }

    @Override
    public void onDestroyView() {
        Utilities.hideKeyBoardFrom(getContext(), getView());
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores whatever the subclass last put in mWebViewUrl, which may be HTML content rather
        // than a URL.
        savedInstanceState.putString("webview_url", mWebViewUrl);
    }

    @Override
    protected void setOfflineEnabled(boolean isOffline) {
        super.setOfflineEnabled(isOffline);
        handleWebView(isOffline);
    }

    protected abstract void handleWebView(boolean isOffline);
}
