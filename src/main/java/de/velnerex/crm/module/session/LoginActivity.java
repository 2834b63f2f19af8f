/*
 * Entry screen of the login flow. On creation and on every new intent, handleStart first checks
 * for a CRM view link or shared content. If the login-mode preference is set, that content goes to
 * CursorMainActivity; otherwise only settings links are applied before login. Any other intent
 * either closes the activity, through the EXIT extra, or shows LoginFragment in content_frame. The
 * static CONFIG_ACTIVITY lets the static handleConfig write preferences, and the back key and
 * camera-permission results go to the LoginFragment found by its class-name tag.
 */
package de.velnerex.crm.module.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.velnerex.crm.R;
import de.velnerex.crm.core.configuration.AppConnectConfigService;
import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.util.LinkHandler;
import de.velnerex.crm.util.Utilities;

public class LoginActivity extends ConnectionChangeReceiverActivity {

    /**
     * Set only by startLoginFragment; while it is null, handleConfig drops any incoming
     * configuration.
     */
    public static LoginActivity CONFIG_ACTIVITY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same start path is reused by onNewIntent, which passes a null bundle.
        handleStart(savedInstanceState, this.getIntent());
    }

    private void handleStart(Bundle savedInstanceState, Intent intent) {
        // Links and shares take priority: when handled, neither the EXIT extra nor the login
        // fragment is processed, so no layout is set by this call.
        boolean handled = handleLinks(getBaseContext(), intent);

        if (!handled) {
            if (intent.getBooleanExtra("EXIT", false)) {
                finish();
            } else {
                startLoginFragment(savedInstanceState);
            }
        }
    }

    private void startLoginFragment(Bundle savedInstanceState) {
        // Registered before the restore check so handleConfig has a context after recreation too.
        CONFIG_ACTIVITY = this;

        setContentView(R.layout.activity_view);
        Utilities.simulateOfflineMode(this, false);

        // After recreation the fragment manager restores the existing fragment, so returning here
        // avoids stacking a second LoginFragment and skips a repeated config request.
        if (savedInstanceState != null) {
            return;
        }

        if (AppConnectConfigService.isAppWrapped()) {
            AppConnectConfigService.requestConfig(this);
        }

        if (findViewById(R.id.content_frame) == null) {
            return;
        }

        LoginFragment firstFragment = LoginFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The class-name tag is how handleLinks, onBackPressed and onRequestPermissionsResult find
        // this fragment again.
        transaction.replace(R.id.content_frame, firstFragment, LoginFragment.class.getName());
        transaction.commit();
    }

    /**
     * Copies each string entry into the default preferences, storing "true"/"false" in any case as
     * booleans and everything else as strings, e.g. "TRUE" becomes putBoolean(key, true). Values
     * that are not strings come back null from getString and are skipped.
     */
    public static void handleConfig(Bundle bundle) {
        if (CONFIG_ACTIVITY != null && bundle != null && bundle.keySet() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CONFIG_ACTIVITY);
            SharedPreferences.Editor editor = sharedPref.edit();

            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);

                if(value == null)
                {
                    continue;
                }

                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    editor.putBoolean(key, Boolean.valueOf(value));
                } else {
                    editor.putString(key, value);

                    // This key is also persisted under "serviceRequestMail" through
                    // PersistenceLogicController.
                    if (key.equals("BCCaddress"))
                    {
                        PersistenceLogicController.persistString(CONFIG_ACTIVITY, "serviceRequestMail", value);
                    }
                }
            }

            // All keys are written in one asynchronous apply after the loop.
            editor.apply();
        }
    }

    /**
     * Returns true when the intent was consumed here, either forwarded or applied as settings, so
     * the caller must not start the normal flow.
     */
    private boolean handleLinks(Context context, Intent intent) {
        boolean appIsAlreadyLoggedIn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("appIsInLoginMode", false);

        if(intent != null) {
            // A link needs a non-null data string accepted by LinkHandler and the VIEW action.
            boolean isLink = ((intent.getDataString() != null) && LinkHandler.isCrmLink(intent.getDataString(), context)) && Intent.ACTION_VIEW.equals(intent.getAction());
            // A share counts only with SEND or SEND_MULTIPLE plus clip data.
            boolean isImport = (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) && (intent.getClipData() != null);

            if(isLink || isImport) {
                if(appIsAlreadyLoggedIn) {
                    Intent crmIntent = new Intent(context, CursorMainActivity.class);

                    crmIntent.setAction(intent.getAction());
                    crmIntent.setData(intent.getData());
                    crmIntent.setClipData(intent.getClipData());
                    crmIntent.setPackage(context.getPackageName());
                    // NEW_TASK is needed because the start uses the base context rather than the
                    // activity, and CLEAR_TOP with SINGLE_TOP reuses an existing
                    // CursorMainActivity instance.
                    crmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(crmIntent);
                }
                else {
                    // Shared content has no data string; only settings links are handled before login
                    if(intent.getDataString() != null && intent.getDataString().contains("appsettings")) {
                        // On failure the method returns false, so handleStart falls through to
                        // EXIT handling or the login fragment.
                        if(LinkHandler.applySettings(getBaseContext(), intent.getDataString())) {
                            // If a login screen is already showing it switches to the credentials
                            // view; otherwise a fresh fragment is created by passing a null
                            // bundle.
                            LoginFragment frag = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());

                            if(frag != null)
                                frag.setViewState(LoginFragment.ViewState.CREDENTIALS);
                            else
                                startLoginFragment(null);
                        }
                        else
                            return false;
                    }
                    else
                        return false;
                }

                return true;
            }
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A plain new intent re-runs startLoginFragment with a null bundle, which sets the layout
        // again and replaces the current fragment.
        handleStart(null, intent);
    }

    @Override
    public void onBackPressed(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());

        // Back steps from QR_CODE to DEMO_VERSION and from QR_CODE_SCAN to QR_CODE; any other
        // state uses the default back behaviour.
        if (fragment instanceof LoginFragment && ((LoginFragment) fragment).mViewState == LoginFragment.ViewState.QR_CODE) {
            ((LoginFragment) fragment).setViewState(LoginFragment.ViewState.DEMO_VERSION);
        }
        else if (fragment instanceof LoginFragment && ((LoginFragment) fragment).mViewState == LoginFragment.ViewState.QR_CODE_SCAN) {
            ((LoginFragment) fragment).setViewState(LoginFragment.ViewState.QR_CODE);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request from LoginFragment is handled; other request codes are ignored
        // here.
        if(requestCode == LoginFragment.CAMERA_PERMISSION_REQUEST) {
            // Exactly one granted result is required, so an empty result, as from an interrupted
            // request, shows the denial toast.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());

                if (fragment instanceof LoginFragment) {
                    ((LoginFragment) fragment).startCamera();
                }
            }
            else {
                Toast.makeText(getBaseContext(), "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
