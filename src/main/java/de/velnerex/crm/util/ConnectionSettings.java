package de.velnerex.crm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Builds server URLs and request parameters from the default shared preferences.
 */
public class ConnectionSettings {

    //Base-URLs for API-endpoints
    public static final String API_URL = "rest/api/private/";
    public static final String INFOBOARD_URL = "infoboard/api/";
    public final static String DEMO_SERVER = "https://demo.crm-vendor.example:443/";
    public final static String INHOUSE_SERVER = "https://inhouse.crm-vendor.example:443/";


    /**
     * Get the URL for the data-API-service
     *
     * @param context Context
     * @return Root endpoint of API
     */
    public static String getMobileServerUrl(Context context) {

        return getServerUrl(context) + API_URL;
    }

    /**
     * Get the URL for the infoboard-API-service
     *
     * @param context
     * @return
     */
    public static String getInfoboardServerUrl(Context context) {
        return getServerUrl(context) + INFOBOARD_URL;
    }

    /**
     * Get the root-URL for the Cursor-CRM-Server
     *
     * Examples: https://foo.bar:8443/, https://localhost:8081/, https://192.168.0.4:8443/
     *
     * @param context
     * @return
     */
    public static String getServerUrl(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String rootPath = null;

        // Inhouse is checked before demo. isDemoMode also excludes inhouse, so the two never both
        // apply.
        if(isInhouseMode()) {
            rootPath = INHOUSE_SERVER;
        }else if(isDemoMode(context)){
            rootPath = DEMO_SERVER;
        } else{
            //server name and segment of URL
            String servername = preferences.getString("serverName", "").trim();
            String serverportRange = preferences.getString("serverPortRange", "");
            String serverport = preferences.getString("serverPort", "");

            String port = serverportRange;
            // An explicit port range is used as it is. Otherwise the single port is shifted and
            // "443" is appended. Example: serverPort "3" becomes 11, giving port 11443.
            if((Utilities.isEmpty(serverportRange)) && (!Utilities.isEmpty(serverport)))
                port = resolvePort(serverport) + "443";
            rootPath = "https://" + servername + ":" + port + "/";
        }

        return rootPath;
    }

    /**
     * Compare app version string to check for Helvis mode.
     *
     * @return true when Helvis mode is activated
     */
    public static boolean isHelvisMode() {

        // The literal is lowercased before the check, so the match ignores case. The result
        // depends only on this literal.
        return "CURSOR-CRM 23.1.13 (837)".toLowerCase().contains("helvis");
    }

    /**
     * Check for Helvis or CURSOR mode, wording for product type field in filter dialogs etc.
     *
     * @return String intended display text for product type field in filter dialogs etc.
     */
    public static String getProductType() {

        return (isHelvisMode() ? "HelVIS" : "CURSOR");
    }

    /**
     * Check for demo mode.
     *
     * @param context Context
     * @return true when demo mode is activated
     */
    public static boolean isDemoMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A blank or whitespace-only server name selects demo mode.
        String serverName = preferences.getString("serverName", "").trim();

        return !isInhouseMode() && Utilities.isEmpty(serverName);
    }
    public static boolean isInhouseMode(){
        return false;
    }

    /**
     * Helper method for url params generation to request relation graph
     *
     * @param context Context
     * @return String String of url params for relation graph request
     * @throws UnsupportedEncodingException
     */
    public static String buildRelationGraphURLParams(Context context) throws UnsupportedEncodingException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String username = prefs.getString("Username", "");
        SessionParamsParcelable sessionParams = RestUtilities.getSessionParams(context);

        //Get crmType, Grab app settings parcelable object from local SQLite
        String prettyJSON = PersistenceLogicController.getString(context, "AppSettings", "");
        AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(prettyJSON, AppSettingsParcelable.class);

        // Product values are lowercased, so a missing versionInfo entry fails here. The locale
        // prints in a form such as "de_DE".
        String urlParams = "client=mobileclient&mobileOS=android&theme=mobileclient&"
                + "crmType=" + ((String) appSettings.versionInfo.get("productVersion")).toLowerCase() + "&style=marina&"
                + "locale=" + Locale.getDefault() + "&productName=" + ((String) appSettings.versionInfo.get("productName")).toLowerCase()
                + "&productVersion=" + ((String) appSettings.versionInfo.get("productVersion")).toLowerCase()
                + "&productRelease=" + ((String) appSettings.versionInfo.get("productRelease")).toLowerCase();

        // Only the user name is URL-encoded. The token is appended only when there is both a user
        // name and a session.
        if (!Utilities.isEmpty(username) && (sessionParams != null)) {
            urlParams += "&shortCut=" + URLEncoder.encode(username, "UTF-8")
                    + "&custLayer=C2&token=" + sessionParams.sessionToken;
        }

        urlParams += "&type=INTERACTIVE_CHART&maxElAct=100&minRelAct=0";

        return urlParams;
    }

    private static String resolvePort(String port) {

        // Empty input is returned unchanged. Non-numeric input throws NumberFormatException.
        return Utilities.isEmpty(port) ? port : String.valueOf(Integer.parseInt(port) + 8);
    }

    public static String getInfoboardOfflineMessage(Resources res) {

        // Self-contained page with the localized "not available" text and an offline icon loaded
        // from the app assets.
        String offlineMessageHTML = "<html lang=\"de\"><head><title>Hello World</title><style>html, body {height: 100%;margin-left: 3%;margin-right: 3%;padding: 0;width: 94%;}body {display: table;}.my-block {text-align: center;display: table-cell;vertical-align: middle;Background-color: #D0D0D0;color: #848484;font-family: \"Arial\";}</style></head><body><div class=\"my-block\"><img src=\"file:///android_asset/ic_offline_color.png\" align=\"center\"><p><b>" +
                res.getString(R.string.infoboardCockpit_notAvailable) + "</b></p></div></body></html>";

        return offlineMessageHTML;
    }

    /**
     * Helper method for synchronous URL calls. Use only when absolutely necessary!
     *
     * @param synchronousURL String synchronous url for get request with url params
     * @param context Context
     * @return HttpsURLConnection object for synchronous url calls
     * @throws IOException
     */
    public static HttpsURLConnection createSynchronousCall(String synchronousURL, Context context) throws IOException {
        // Allows network access on the calling thread, including the main thread. The policy stays
        // in effect on that thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = new URL(synchronousURL);
        // The connection is configured but not opened; the caller connects and reads.
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        // Connecting and reading may each take up to 60 seconds.
        con.setConnectTimeout(60000);
        con.setReadTimeout(60000);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        // Auth
        SessionParamsParcelable sessionParams = RestUtilities.getSessionParams(context);
        // Without a session, an empty token is sent.
        String sessionToken = sessionParams !=null ? sessionParams.sessionToken : "";
        String authorizationString = RestUtilities.getAuthorizationString(sessionToken, sessionToken);
        String userAgentString = RestUtilities.getUserAgentString(context);
        con.setRequestProperty("Authorization", authorizationString);
        con.setRequestProperty("User-Agent", userAgentString);

        return con;
    }


}
