/*
 * Runs biometric login for a LoginFragment. authenticate shows the biometric prompt when the
 * device supports it, and otherwise goes straight to the device-credential screen from
 * KeyguardManager. Success calls doLogin on the fragment. A cancel or error reports LOGIN_FAILED
 * and puts the fragment back in the credentials view. The first failed biometric attempt cancels
 * the prompt and starts the passcode request, and mTries, shared by the callbacks, tells that
 * self-made cancel apart from real errors.
 */
package de.velnerex.crm.module.session.biometricAuthentication;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.LoginFragment;
import de.velnerex.crm.module.session.LoginStatus;
import de.velnerex.crm.util.ConnectionSettings;

import java.util.concurrent.Executor;

public class LoginBiometricLogicController {

    private Context mContext;
    private LoginFragment mFragment;
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mPromptInfo;
    /**
     * Count of failed biometric attempts, reset only at construction, so the passcode fallback
     * fires once per controller.
     */
    protected int mTries;

    public LoginBiometricLogicController(Context context, LoginFragment fragment) {
        this.mContext = context;
        this.mFragment = fragment;
        this.mTries = 0;
        // The main executor runs the callbacks on the UI thread, where they change the fragment's
        // view state.
        Executor executor = ContextCompat.getMainExecutor(context);
        this.mBiometricPrompt = new BiometricPrompt(fragment, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The negative button is the cancel button set in mPromptInfo.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    Log.e(LoginBiometricLogicController.class.getName(), "Biometric Authentication cancelled.");
                    if ( mFragment != null) {
                        DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
                        mFragment.setViewState(LoginFragment.ViewState.CREDENTIALS);
                    }
                } else {
                    Log.e(LoginBiometricLogicController.class.getName(), "Biometric Authentication error. ErrorCode: " + errorCode + " Message: " + errString);
                    // A cancel raised by our own switch to the device credential must not reset the view
                    if (mFragment != null && !(errorCode == BiometricPrompt.ERROR_CANCELED && mTries == 1)) {
                        DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
                        mFragment.setViewState(LoginFragment.ViewState.CREDENTIALS);
                    }
                }

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (mFragment != null) {
                    // The retained fragment is looked up by tag in the fragment's own manager and
                    // passed on even if the lookup finds nothing.
                    RetainedFragment retainedFragment = (RetainedFragment) mFragment.getFragmentManager()
                            .findFragmentByTag("RETAINED_FRAGMENT_LOGIN");
                    mFragment.doLogin(retainedFragment, true);
                }

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                mTries++;
                Log.e(LoginBiometricLogicController.class.getName(), "Tries: "+ mTries);
                // Fall back to the device credential after the first failed attempt
                if(mTries == 1) {
                    // mTries is already 1 at this point, which is what lets onAuthenticationError
                    // ignore the cancel error that follows.
                    mBiometricPrompt.cancelAuthentication();
                    startPasscodeRequest();
                }
                Log.e(LoginBiometricLogicController.class.getName(), "Biometric Authentication failed.");
            }
        });

        // Without device credentials allowed, BiometricPrompt requires the negative button text.
        // Turning off confirmation lets passive biometrics finish without an extra tap.
        this.mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(mContext.getResources().getString(R.string.loginView_login))
                .setSubtitle("")
                .setDescription(mContext.getResources().getString(R.string.loginView_biometricAuth_message, ConnectionSettings.getProductType()))
                .setConfirmationRequired(false)
                .setNegativeButtonText(mContext.getString(R.string.cancel))
                .build();

    }

    protected void startPasscodeRequest() {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // The credential screen is used only when the device has a secure lock and the fragment is
        // still attached. Otherwise the login fails, the credentials view is shown and a toast is
        // displayed.
        if(keyguardManager.isKeyguardSecure() && mFragment != null && mFragment.getContext() != null){
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(mFragment.getResources().getString(R.string.loginView_biometricAuthFailed_title),
                    mFragment.getResources().getString(R.string.loginView_biometricAuth_message, ConnectionSettings.getProductType()));
            // The result returns to the fragment's onActivityResult with request code 3.
            mFragment.startActivityForResult(intent,3);
        } else {
            DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
            mFragment.setViewState(LoginFragment.ViewState.CREDENTIALS);
            Toast.makeText(mContext, mContext.getString(R.string.loginView_biometricAuthFailed_title), Toast.LENGTH_SHORT).show();
        }
    }

    public void authenticate() {
            if (canAuthenticate(mContext)) {
                mBiometricPrompt.authenticate(mPromptInfo);
            } else {
                startPasscodeRequest();
            }
    }

    /**
     * Returns true only for BIOMETRIC_SUCCESS; missing hardware, unavailable hardware, no
     * enrolment and any unlisted status all return false, which sends authenticate to the passcode
     * request.
     */
    public static boolean canAuthenticate(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(LoginBiometricLogicController.class.getName(), "App can authenticate using biometrics.");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e(LoginBiometricLogicController.class.getName(), "No biometric features available on this device.");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e(LoginBiometricLogicController.class.getName(), "Biometric features are currently unavailable.");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e(LoginBiometricLogicController.class.getName(), "Biometric features are not enrolled.");
                return false;
        }
        return false;
    }
}
