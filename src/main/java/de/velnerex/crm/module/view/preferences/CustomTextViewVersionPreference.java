package de.velnerex.crm.module.view.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.velnerex.crm.R;

/**
 * Simple wrapper for Preference with the app and server versions
 *
 */
public class CustomTextViewVersionPreference extends Preference {

    private String mAppVersion;
    private String mServerVersion;

    public CustomTextViewVersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The widget layout holds pref_version_app and pref_version_server, which onBindView
        // fills.
        setWidgetLayoutResource(R.layout.textview_pref_version_info);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ((TextView) view.findViewById(R.id.pref_version_app)).setText(mAppVersion);
        ((TextView) view.findViewById(R.id.pref_version_server)).setText(mServerVersion);
    }

    /**
     * The setters only store the values; the text views show them the next time the view is bound.
     */
    public void setAppVerion(String appVersion) {
        this.mAppVersion = appVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.mServerVersion = serverVersion;
    }
}
