/*
 * A preference row that shows a server name and a port in two text views of its widget layout. The
 * setters only store the values, which are copied into the views each time the row is bound, so a
 * value set after binding appears on the next bind.
 */
package de.velnerex.crm.module.view.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.velnerex.crm.R;

/**
 * Simple wrapper for Preference with serverName and port values
 *
 */
public class CustomTextViewConnectionSettingsInhousePreference extends Preference {

    private String mServerName;
    private String mPort;

    public CustomTextViewConnectionSettingsInhousePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This widget layout must contain the two text views that onBindView looks up.
        setWidgetLayoutResource(R.layout.textview_pref_connection_settings_inhouse);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView serverNameTextView = (TextView) view.findViewById(R.id.pref_inhouse_servername);
        TextView portTextView = (TextView) view.findViewById(R.id.pref_inhouse_port);

        serverNameTextView.setText(mServerName);
        portTextView.setText((mPort));
    }

    public void setServerName(String serverName) {
        this.mServerName = serverName;
    }

    public void setPort(String port) {
        this.mPort = port;
    }

}
