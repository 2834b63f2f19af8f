package de.velnerex.crm.core.command.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.settings.GlobalSettingsActivity;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class RestUtilities {

    /**
     * Fetch session params from {@link android.content.SharedPreferences}
     *
     * @return mappedObject {@link SessionParamsParcelable} stored in the preferences, or null if none is stored
     */
    public static SessionParamsParcelable getSessionParams(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key and an empty string both result in null.
        String mappedString = settings.getString("sessionParams", "");

        SessionParamsParcelable mappedObject = null;
        if (!Utilities.isEmpty(mappedString)) {
            mappedObject = ObjectMapperHelper.INSTANCE.getMappedParcelable(mappedString, SessionParamsParcelable.class);
        }
        return mappedObject;
    }

    /**
     * Fetch version from {@link AppSettingsParcelable} especially the versionInfo string.
     *
     * @return the server version info, or an empty string if no app settings are stored
     */
    public static String getVersion(Context context) {
        String mappedString = PersistenceLogicController.getString(context, "AppSettings", "");
        String versionInfo = "";
        if (!Utilities.isEmpty(mappedString)) {
            AppSettingsParcelable mappedObject = ObjectMapperHelper.INSTANCE.getMappedParcelable(mappedString, AppSettingsParcelable.class);
            versionInfo = GlobalSettingsActivity.getServerVersionInfo(mappedObject.versionInfo);
        }
        return versionInfo;
    }


    /**
     * Returns the authorization header value for access to web services, in accordance with the BasicAuth method.
     *
     * @param userName  contains the text string for the username
     * @param pwdString contains the text string for the password
     * @return {@link String} "Basic " followed by the base64 encoded access parameters for the web-service api
     */
    public static String getAuthorizationString(String userName, String pwdString) {
        // Example: "u" and "p" give "u:p" and the header value "Basic dTpw". The bytes come from
        // the platform default charset.
        String mCredentials = userName + ":" + pwdString;
        // NO_WRAP keeps the header value on a single line. Base64.DEFAULT is zero and adds no
        // flag.
        String encodedImg = Base64.encodeToString(mCredentials.getBytes(), Base64.NO_WRAP | Base64.DEFAULT);
        return "Basic " + encodedImg;
    }

    public static String getUserAgentString(Context context) {
        String agent = System.getProperty("http.agent");
        // Example: with an empty version, the system http.agent value is followed by " CURSOR-CRM/
        // (App, Android)".
        return agent + " CURSOR-CRM/" + getVersion(context) + " (App, Android)";
    }

    /**
     * readLine drops line terminators, so a body "a\nb" arrives as "ab". Decoding uses the
     * platform default charset.
     */
    public static String convertStream(HttpURLConnection httpURLConnection, InputStream inputStream) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // A read error is only logged, and the text read so far is returned.
            Log.e(AbstractRestCommand.class.getName(), "Error while trying to convert given InputStream to String.", e);
        } finally {
            try {
                // The stream is always closed here, so callers cannot read it afterwards.
                inputStream.close();
            } catch (IOException e) {
                Log.e(AbstractRestCommand.class.getName(), "Error while trying to closeTransaction given InputStream.", e);
            }
        }

        return sb.toString();
    }
}
