/*
 * Runs the login screen: it restores or chooses a screen state, fills in stored credentials and
 * either logs in automatically, asks for biometric confirmation or waits for input. A login builds
 * a list of commands and hands it, together with a second list of lazy commands, to the
 * CommandLogicController held by a RetainedFragment found under RETAINED_FRAGMENT_LOGIN. Progress
 * and results come back through DefaultObservable, whose update callbacks switch the visible pane
 * with setViewState. Click and editor listeners and the observer registration are attached in
 * onResume and removed in onPause, so events only arrive while the fragment is resumed. A QR code
 * path uses CameraX to scan a code and applies it as connection settings.
 */
package de.velnerex.crm.module.session;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.configuration.AppConnectConfigService;
import de.velnerex.crm.core.level.command.CleanUpDataBaseCommand;
import de.velnerex.crm.core.level.command.RemoveFilesFromCacheCommand;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.browseHistory.command.LoadBrowseHistoryPksCommand;
import de.velnerex.crm.module.entity.command.CleanUpDocumentCacheCommand;
import de.velnerex.crm.module.entity.command.HandleDraftsCommand;
import de.velnerex.crm.module.entity.command.LoadFavoritePksCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.groupware.command.CheckGroupwareConfigCommand;
import de.velnerex.crm.module.mycrm.command.LoadMyCrmCommand;
import de.velnerex.crm.module.session.biometricAuthentication.CredentialOptionsType;
import de.velnerex.crm.module.session.biometricAuthentication.LoginBiometricLogicController;
import de.velnerex.crm.module.session.biometricAuthentication.command.AskBiometricAuthenticationCommand;
import de.velnerex.crm.module.session.command.AbstractLoginCommand;
import de.velnerex.crm.module.session.command.CheckAppSignatureModuleCommand;
import de.velnerex.crm.module.session.command.CheckDeviceTokenCommand;
import de.velnerex.crm.module.session.command.CheckSmartphoneModuleCommand;
import de.velnerex.crm.module.session.command.LoadAppSettingsCommand;
import de.velnerex.crm.module.session.command.LoadAttributeMetaDataCommand;
import de.velnerex.crm.module.session.command.LoadEntitiesIconsCommand;
import de.velnerex.crm.module.session.command.LoadEntityCockpitSearchesCommand;
import de.velnerex.crm.module.session.command.LoadEntityMetaDataCommand;
import de.velnerex.crm.module.session.command.LoadKeyRangesCommand;
import de.velnerex.crm.module.session.command.LoadMasksCommand;
import de.velnerex.crm.module.session.command.LoadRelationMetaDataCommand;
import de.velnerex.crm.module.session.command.LoadUserInformationCommand;
import de.velnerex.crm.module.session.command.LoginCommand;
import de.velnerex.crm.module.session.command.LogoutCommand;
import de.velnerex.crm.module.session.command.ProceedToCockpitCommand;
import de.velnerex.crm.module.session.command.RecoverSessionCommand;
import de.velnerex.crm.module.session.qrScan.CodeScanController;
import de.velnerex.crm.module.session.qrScan.CodeScanFoundListener;
import de.velnerex.crm.module.session.qrScan.CodeScanImageAnalyzer;
import de.velnerex.crm.module.settings.GlobalSettingsActivity;
import de.velnerex.crm.module.view.command.OpenActivityCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.LinkHandler;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Klasse LoginFragment.
 *
 * <p>
 * Diese Klasse stellt das Login Fragment dar.
 */

public class LoginFragment extends Fragment implements View.OnClickListener, Observer, ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener {

  /**
   * Tag of the RetainedFragment that owns the CommandLogicController for login chains. onCreate,
   * onActivityCreated, onClick, the editor listener, onActivityResult and the dialog callbacks all
   * look the fragment up by this tag, so every lookup reaches the same instance.
   */
  public static final String RETAINED_FRAGMENT_LOGIN = "RETAINED_FRAGMENT_LOGIN";

  /**
   * Created in onResume and disposed and nulled in onPause, so it is only non-null while the
   * fragment is resumed.
   */
  private EditorLoginListener editorLoginListener;
  /**
   * Built once per fragment instance in onCreate. It is used when the credential option is FORCE
   * or when biometric login was enabled for auto login.
   */
  private LoginBiometricLogicController mBiometricPrompt;
  /**
   * Created lazily by scanQrCode or startCamera and reused by bindCameraPreview for the preview,
   * selector and analysis setup.
   */
  private CodeScanController mScanController;

  /**
   * Request code passed to checkCameraPermission when the scan button is pressed.
   */
  static int CAMERA_PERMISSION_REQUEST;

  /**
   * After a configuration change a new LoginFragment instance is created while the
   * RetainedFragment survives. Pointing its target back at this instance lets results of running
   * commands reach the current fragment instead of the destroyed one.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    RetainedFragment rf = (RetainedFragment) getFragmentManager().findFragmentByTag(RETAINED_FRAGMENT_LOGIN);

    if(rf != null)
      rf.setTargetFragment(this, 0);

    // The controller is given this fragment so that its outcome can call back into it.
    mBiometricPrompt = new LoginBiometricLogicController(getContext(), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_login, container, false);
  }

  /**
   * On a fresh start this method decides between automatic login, biometric prompt and the manual
   * screens. After recreation it only restores the last pane.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);


    // Both header images are picked from the same mode flag, so they change together.
    final boolean isHelvisMode = ConnectionSettings.isHelvisMode();

    ((ImageView) getView().findViewById(R.id.appTitleImageButton)).setImageResource(isHelvisMode ? R.mipmap.helvis_slogan : R.mipmap.cursor_slogan);
    ((ImageView) getView().findViewById(R.id.appWelcomeTitleImage)).setImageResource(!isHelvisMode ? R.mipmap.cursor_title : R.mipmap.helvis_slogan);

    // Only the pane is restored here. The RetainedFragment and any running command chain are
    // already reattached in onCreate.
    if(savedInstanceState != null) {

      setViewState(ViewState.valueOf(savedInstanceState.getString("viewState")));

    } else {

      // Inputs for the auto-login decision: the stored AutoLogin flag, the credential option (WITH
      // by default) and whether biometric login has been enabled before.
      final boolean autoLogin = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("AutoLogin", false);
      final CredentialOptionsType credentialOptionType = getCurrentCredentialOption();
      final boolean isBiometricLoginAvailable = PersistenceLogicController.getBoolean(getContext(), "biometric_login_enabled", false);

      ((SwitchCompat)getView().findViewById(R.id.switch_autologin)).setChecked(autoLogin);

      // Creates the headless RetainedFragment on first start and wires it to the singleton
      // controller. commit() is asynchronous, but rf is used directly afterwards, so no second
      // lookup is needed.
      RetainedFragment rf = (RetainedFragment) getFragmentManager().findFragmentByTag(RETAINED_FRAGMENT_LOGIN);

      if(rf == null) {
        rf = new RetainedFragment();
        rf.setCommandLogicController(CommandLogicController.getINSTANCE());
        getFragmentManager().beginTransaction().add(rf, RETAINED_FRAGMENT_LOGIN).commit();
      }

      rf.setTargetFragment(this, 0);

      // Prefills the user name from the last value stored under EnteredUsername, or leaves the
      // field empty.
      final String un = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("EnteredUsername", "");

      ((EditText)getView().findViewById(R.id.textview_username)).setText(un);

      if(!autoLogin) {
        //we clean the password on every fresh start if not auto login is activated
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Password", "").apply();
      }

      // Set when the user logged out on purpose. It blocks one automatic login and is cleared
      // further down, so the following start behaves normally again.
      final boolean isLoggedOutIntentionally = PersistenceLogicController.getBoolean(getContext(), "intended_logout", false);

      // Automatic start happens when AutoLogin is on or the option is FORCE, unless the last
      // logout was intentional. Example: AutoLogin false, FORCE, no intended logout: the progress
      // pane is shown and the biometric prompt opens.
      if((autoLogin || credentialOptionType.equals(CredentialOptionsType.FORCE)) && !isLoggedOutIntentionally) {

        setViewState(ViewState.PROGRESS);

        // Direct login runs only without biometric login and without FORCE, and only when the
        // network is reachable. Otherwise the user gets the credentials pane.
        if(!isBiometricLoginAvailable && !credentialOptionType.equals(CredentialOptionsType.FORCE)) {
          //is there any internet connection is reachable?
          if(getActivity() != null && Utilities.isReachable(getActivity())) {
            this.doLogin(rf, false);
          } else {
            setViewState(ViewState.CREDENTIALS);
          }
        } else {
          // Both FORCE and an enabled biometric login go through the prompt. A successful prompt
          // comes back through onActivityResult, which calls doLogin while skipping the FORCE
          // check.
          mBiometricPrompt.authenticate();
        }


      } else {

        // Manual start: demo installations get the initial screen with demo and QR options, all
        // others get the credentials pane.
        setViewState(ConnectionSettings.isDemoMode(getActivity()) ? ViewState.DEMO_VERSION : ViewState.CREDENTIALS);

        if(isLoggedOutIntentionally) {
          PersistenceLogicController.persistBoolean(getContext(), "intended_logout", false);
        }

        // Without a configured mobile server URL, and when the app is not wrapped, the login error
        // handling runs right away instead of waiting for a login attempt.
        if(!AppConnectConfigService.isAppWrapped() && Utilities.isEmpty(ConnectionSettings.getMobileServerUrl(getActivity()))) {
          AbstractLoginCommand.handleLoginError(getActivity(), rf, getTag());
        }

      }
    }
  }

  /**
   * Stores the pane name read back in onActivityCreated. Nothing is written while mViewState is
   * still null.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(mViewState != null) {
      outState.putString("viewState", mViewState.name());
    }
  }

  /**
   * Mirrors onResume: it detaches every click listener and the editor listener and stops observing
   * DefaultObservable, so no login starts and no status update touches the view while paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    ((ImageButton) getView().findViewById(R.id.button_globalsetttings)).setOnClickListener(null);
    ((Button) getView().findViewById(R.id.button_initial_global_settings)).setOnClickListener(null);
    ((Button) getView().findViewById(R.id.button_qr_code)).setOnClickListener(null);
    ((Button) getView().findViewById(R.id.button_scan_qr_code)).setOnClickListener(null);
    ((Button) getView().findViewById(R.id.button_back_login_screen)).setOnClickListener(null);

    ((Button) getView().findViewById(R.id.button_login)).setOnClickListener(null);
    ((Button) getView().findViewById(R.id.button_start_demo_version)).setOnClickListener(null);
    AppCompatEditText tv = (AppCompatEditText) getView().findViewById(R.id.textview_password);

    // dispose() clears the listener's reference to this fragment before the listener itself is
    // dropped.
    editorLoginListener.dispose();
    editorLoginListener = null;

    tv.setOnEditorActionListener(null);

    DefaultObservable.getInstance().deleteObserver(this);
  }

  /**
   * Registers this fragment on all buttons and the password editor, then observes
   * DefaultObservable for LoginStatus, VersionStatus and NetworkStatus updates.
   */
  @Override
  public void onResume() {
    super.onResume();

    ((ImageButton) getView().findViewById(R.id.button_globalsetttings)).setOnClickListener(this);
    ((Button) getView().findViewById(R.id.button_initial_global_settings)).setOnClickListener(this);
    ((Button) getView().findViewById(R.id.button_qr_code)).setOnClickListener(this);
    ((Button) getView().findViewById(R.id.button_scan_qr_code)).setOnClickListener(this);
    ((Button) getView().findViewById(R.id.button_back_login_screen)).setOnClickListener(this);

    ((Button) getView().findViewById(R.id.button_login)).setOnClickListener(this);
    ((Button) getView().findViewById(R.id.button_start_demo_version)).setOnClickListener(this);

    AppCompatEditText passwordTextView = (AppCompatEditText) getView().findViewById(R.id.textview_password);

    // A new listener on each resume because onPause disposed the previous one.
    editorLoginListener = new EditorLoginListener(this);

    passwordTextView.setOnEditorActionListener(editorLoginListener);
    DefaultObservable.getInstance().addObserver(this);
    Utilities.checkConnection(getActivity());
  }

  /**
   * Routes button clicks. Pane switches are local, while the login and demo buttons start doLogin
   * with the retained controller.
   */
  @Override
  public void onClick(View v) {
    Utilities.hideKeyBoardFrom(getContext(), v);

    RetainedFragment rf = (RetainedFragment) getFragmentManager().findFragmentByTag(RETAINED_FRAGMENT_LOGIN);

    switch(v.getId()) {
      case R.id.button_qr_code: {
        setViewState(ViewState.QR_CODE);
        break;
      }
      case R.id.button_scan_qr_code: {
        this.scanQrCode();
        break;
      }
      case R.id.button_back_login_screen: {
        setViewState(ViewState.DEMO_VERSION);
        break;
      }
      // The demo start turns AutoLogin off in preferences. It then fills both fields before
      // doLogin, which reads the user name field when deciding whether the user changed.
      case R.id.button_start_demo_version: {
        setViewState(ViewState.PROGRESS);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("AutoLogin", false).apply();
        //set default authentication for demo version
        ((TextView) getView().findViewById(R.id.textview_username)).setText("ww");
        ((TextView) getView().findViewById(R.id.textview_password)).setText("ww");
        doLogin(rf, false);
        break;
      }
      // Both settings buttons open GlobalSettingsActivity through a command chain instead of
      // starting the activity directly.
      case R.id.button_globalsetttings:
      case R.id.button_initial_global_settings: {
        OpenActivityCommand c = new OpenActivityCommand<>((LoginActivity) getActivity(), GlobalSettingsActivity.class);
        rf.getCommandLogicController().createCommandChain(rf, c);
        break;
      }
      case R.id.button_login: {
        setViewState(ViewState.PROGRESS);
        doLogin(rf, false);
        break;
      }

    }
  }

  /**
   * True when either the user or the server connection differs from what was stored for the last
   * session. doLogin then treats the login as a first login.
   */
  private boolean isInitialLogin() {
    return isUserChanged() || this.isServerConnectionChanged();
  }

  /**
   * An empty stored user name always counts as changed. Otherwise only a non-empty, different
   * field value counts. Example: stored "abc", field "" gives false, field "xyz" gives true.
   */
  private boolean isUserChanged() {
    String un = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("EnteredUsername", "");
    if(Utilities.isEmpty(un)) {
      return true;
    } else {
      String unNew = ((EditText)getView().findViewById(R.id.textview_username)).getText().toString();
      return !Utilities.isEmpty(unNew) ? !unNew.equals(un) : false;
    }
  }

  /**
   * No stored preferences file name always counts as changed. Otherwise a name is built from the
   * current server and port and compared with the stored name minus everything up to its first
   * underscore.
   */
  private boolean isServerConnectionChanged() {
    String preferencesFilename = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("preferencesFileName", "");
    if(Utilities.isEmpty(preferencesFilename)) {
      return true;
    } else {
      String serverName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("serverName", "").trim();
      // The port range setting takes precedence, and the single port is used only when the range
      // is empty.
      String serverPort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("serverPortRange", "");
      if(Utilities.isEmpty(serverPort)) {
        serverPort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("serverPort", "");
      }
      // Example: server " crm.host " and port "8443" give "crm.host_8443", then "crmhost_8443"
      // after dropping the dot. A stored "a_crmhost_8443" yields "crmhost_8443", so nothing
      // changed. A stored name without an underscore is compared whole, because indexOf returns
      // -1.
      String prefFName = (serverName + "_" + serverPort).replaceAll("[^A-Za-z0-9_ ]", "");
      String prefFNOld = preferencesFilename.substring(preferencesFilename.indexOf("_") + 1);
      return !prefFName.equals(prefFNOld);
    }
  }

  /**
   * Reads the option stored as an enum name and falls back to WITH. Enum.valueOf throws
   * IllegalArgumentException for a name that matches no constant.
   */
  private CredentialOptionsType getCurrentCredentialOption() {
    final String smartphoneCredentialOptionType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("credential_option_type", CredentialOptionsType.WITH.name());
    return CredentialOptionsType.valueOf(smartphoneCredentialOptionType);
  }

  /**
   * Starts a full login. It announces LOGIN_IN_PROGRESS, may hand off to biometric authentication,
   * resets stored session data when user or server changed, then queues the main and the lazy
   * command lists on the retained controller. Pass preventBiometricAuthentication as true once the
   * prompt has already succeeded. A null rf stops after the server URL check.
   */
  public void doLogin(RetainedFragment rf, boolean preventBiometricAuthentication) {
    final FragmentActivity fragmentActivity = getActivity();
    DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_IN_PROGRESS);

    if(!AppConnectConfigService.isAppWrapped() && Utilities.isEmpty(ConnectionSettings.getMobileServerUrl(fragmentActivity))) {
      AbstractLoginCommand.handleLoginError(getActivity(), rf, getTag());
    } else {
      if(rf != null) {

        final CredentialOptionsType credentialOptionType = getCurrentCredentialOption();

        // With FORCE every login first goes through the prompt. Returning here leaves the rest to
        // the onActivityResult call with the flag set.
        if(credentialOptionType.equals(CredentialOptionsType.FORCE) && !preventBiometricAuthentication) {
          mBiometricPrompt.authenticate();
          return;
        }

        // Both values are read before the reset below. Afterwards EnteredUsername would be empty
        // and isUserChanged would always return true.
        final boolean initialLogin = isInitialLogin();
        final boolean userchanged = isUserChanged();

        // A changed user or server drops stored credentials, the session parameters and both
        // biometric flags, so no old identity is reused.
        if(initialLogin || userchanged) {
          //we clean and reset relevant sharePreferences when a user wants to update one of the server properties or a different username or else from the login screen.

          PreferenceManager.getDefaultSharedPreferences(fragmentActivity).edit().putBoolean("AutoLogin", false)
            .putString("Username", "")
            .putString("EnteredUsername", "")
            .putString("Password", "")
            .putString("sessionParams", "")
            .apply();
          PersistenceLogicController.persistBoolean(getContext(), "biometric_login_enabled", false);
          PersistenceLogicController.persistBoolean(getContext(), "avoid_biometric_request", false);
        }

        // An explicit login ends the intended-logout state, so auto login works again on the next
        // start.
        PersistenceLogicController.persistBoolean(getContext(), "intended_logout", false);

        // True when the switch is checked, or when the network is reachable and AutoLogin is
        // stored. After the reset above the stored flag is false, so only the switch counts.
        boolean autoLoginEnabled = (Utilities.isReachable(getActivity()) && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("AutoLogin", false)) || ((SwitchCompat)getView().findViewById(R.id.switch_autologin)).isChecked();

        // Commands passed in list order to createCommandChain: end the old session when it is not
        // a first login, log in, check modules, clean up, load metadata and settings, move on to
        // the cockpit, then check groupware and drafts.
        List<AbstractCommand> commands = new ArrayList<>();

        if(!initialLogin) {
          commands.add(new LogoutCommand(getTag()));
        }

        //
        // Start commands
        //

        commands.add(new LoginCommand(getTag(), initialLogin));

        commands.add(new CheckSmartphoneModuleCommand("SMARTPHONE", getTag()));
        commands.add(new CheckAppSignatureModuleCommand("APP_SIGNATURE", getTag()));

        // Database cleanup is requested only when reachable and on a first login.
        commands.add(new CleanUpDataBaseCommand(Utilities.isReachable(getActivity()) && initialLogin));
        commands.add(new CleanUpDocumentCacheCommand(initialLogin));

        commands.add(new RemoveFilesFromCacheCommand(getContext(), null));

        commands.add(new LoadEntityMetaDataCommand());
        commands.add(new LoadAppSettingsCommand(autoLoginEnabled, initialLogin));
        commands.add(new LoadMasksCommand());
        commands.add(new LoadEntitiesIconsCommand());
        commands.add(new LoadAttributeMetaDataCommand());
        commands.add(new LoadRelationMetaDataCommand());
        commands.add(new LoadUserInformationCommand());
        commands.add(new LoadEntityCockpitSearchesCommand());
        commands.add(new ProceedToCockpitCommand());

        commands.add(new CheckGroupwareConfigCommand());

        commands.add(new HandleDraftsCommand(true, true));

        // The chain runs on the retained controller, so it outlives a recreation of this fragment.
        rf.getCommandLogicController().createCommandChain(rf, commands);

        //
        // Start lazy commands
        //

        final boolean isBiometricLoginAvailable = PersistenceLogicController.getBoolean(getContext(), "biometric_login_enabled", false);
        // Lazy commands are appended separately from the main chain. The device token check is
        // skipped in demo mode.
        List<AbstractCommand> lazyCommands = new ArrayList<>();

        if(!ConnectionSettings.isDemoMode(getContext())) {
          lazyCommands.add(new CheckDeviceTokenCommand());
        }

        // Offers biometric login only with auto login on, biometric login not yet enabled, option
        // WITH and a device that supports it.
        if(autoLoginEnabled && !isBiometricLoginAvailable && credentialOptionType.equals(CredentialOptionsType.WITH) && Utilities.isBiometricAuthenticationAvailable(getContext())) {
          lazyCommands.add(new AskBiometricAuthenticationCommand());
        }

        lazyCommands.add(new LoadKeyRangesCommand());
        lazyCommands.add(new LoadMyCrmCommand(true));
        lazyCommands.add(new LoadFavoritePksCommand(true));
        lazyCommands.add(new LoadBrowseHistoryPksCommand(true));

        // Session recovery is queued only when the same user and server are logging in again.
        if(!initialLogin) {
          lazyCommands.add(new RecoverSessionCommand(false, true));
        }

        rf.getCommandLogicController().appendLazyCommands(lazyCommands);

      }
    }
  }

  /**
   * A fresh controller on each press. The camera starts here only when checkCameraPermission
   * returns true, and startCamera is package-visible so it can also be started from elsewhere.
   */
  private void scanQrCode() {
    mScanController = new CodeScanController(requireContext());

    if(mScanController.checkCameraPermission(requireActivity(), CAMERA_PERMISSION_REQUEST)) {
      startCamera();
    }
  }

  /**
   * Shows the scan pane first, then waits for the camera provider future. The listener runs on the
   * main executor and does nothing if the view is already gone.
   */
  void startCamera() {
      setViewState(ViewState.QR_CODE_SCAN);
    if(mScanController == null) {
      mScanController = new CodeScanController(requireContext());
    }
    ListenableFuture<ProcessCameraProvider> cameraProviderFuture = mScanController.getCameraProvider();
    cameraProviderFuture.addListener(() -> {
      if(getView() == null) {
        return;
      }
      ProcessCameraProvider cameraProvider = mScanController.initializeProcessCameraProvider(requireContext());
      if(cameraProvider != null)
        bindCameraPreview(cameraProvider);
    }, ContextCompat.getMainExecutor(requireContext()));
  }

  /**
   * Binds preview and image analysis to this fragment's lifecycle, so the camera stops with the
   * fragment. A missing context with the view still present falls back to the initial screen.
   */
  private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) {
    if(getContext() == null || getView() == null) {
      Log.e(LoginFragment.class.getName(), "Context was null at camera initialization.");
      if(getView() != null) {
        setViewState(ViewState.DEMO_VERSION);
      }
      return;
    }

    PreviewView previewView = getView().findViewById(R.id.qr_code_scan_preview);

    Preview cameraPreview = mScanController.initializeCameraPreview(previewView);
    CameraSelector cameraSelector = mScanController.initializeCameraSelector();
    ImageAnalysis imageAnalysis = mScanController.initializeImageAnalysis();

    // The first decoded code unbinds the camera at once so analysis stops. The code is then
    // applied as settings: success shows the credentials pane with any stored user name, failure
    // the initial screen.
    CodeScanFoundListener scanFoundListener = new CodeScanFoundListener() {
      @Override
      public void onCodeFound(String code) {
        cameraProvider.unbindAll();

        boolean setupSuccessful = LinkHandler.applySettings(getContext(), code);

        setViewState(setupSuccessful ? ViewState.CREDENTIALS : ViewState.DEMO_VERSION);

        if (setupSuccessful) {
          final String un = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("EnteredUsername", "");
          if(!Utilities.isEmpty(un)) {
            ((EditText)getView().findViewById(R.id.textview_username)).setText(un);
          }
        }
      }

      // Frames without a code are only logged, and the analyzer keeps running.
      @Override
      public void codeNotFound() {
        Log.d(LoginFragment.class.getName(), "Qr code not fund, keep trying....");
      }
    };

    // Results are delivered on the main thread, so the listener may change views directly.
    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(getContext()), new CodeScanImageAnalyzer(scanFoundListener, CodeScanController.getQRCodeFormatOptions()));

    cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, cameraPreview);
  }

  /**
   * DefaultObservable callback. LOGIN_FAILED always returns to credentials, and LOGIN_UPDATED
   * returns to credentials or the demo screen. Other login states leave the pane unchanged.
   */
  @Override
  public void update(Observable observable, Object data) {
    if(data instanceof LoginStatus) {
      LoginStatus status = (LoginStatus) data;

      if(status == LoginStatus.LOGIN_FAILED) {
        setViewState(ViewState.CREDENTIALS);
      } else if(status == LoginStatus.LOGIN_UPDATED) {
        setViewState(ConnectionSettings.isDemoMode(getContext()) ? ViewState.DEMO_VERSION : ViewState.CREDENTIALS);
      }

    } else if(data instanceof VersionStatus) {

      if(getActivity() == null) {
        return;
      }

      VersionStatus status = (VersionStatus) data;
      // Version codes 0 and 1 both show the dialog tagged with mDialogCallerId. That tag is what
      // onDialogPositiveClick compares with OPEN_PLAY_STORE. Any other code only resets the pane.
      if(status.getVersionCode() == 0) {
        final ConfirmMessageDialogFragment newFragment = ConfirmMessageDialogFragment.newInstance(status.getDialogConfigVO());
        newFragment.show(getActivity().getSupportFragmentManager(), status.getDialogConfigVO().mDialogCallerId);

      } else if(1 == status.getVersionCode()) {
        ConfirmMessageDialogFragment newFragment = ConfirmMessageDialogFragment.newInstance(status.getDialogConfigVO());
        newFragment.show(getActivity().getSupportFragmentManager(), status.getDialogConfigVO().mDialogCallerId);
      }

      setViewState(ConnectionSettings.isDemoMode(getActivity()) ? ViewState.DEMO_VERSION : ViewState.CREDENTIALS);

    } else if(data instanceof NetworkStatus) {
      if(getActivity() == null || getContext() == null) {
        return;
      }

      // The status bar turns red-tinted while disconnected and transparent when connected.
      NetworkStatus ns = (NetworkStatus) data;
      getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), ns.isConnected() ? R.color.transparent : R.color.color_red_A400_transparent));
    }
  }

  /**
   * The store dialog opens a store search through the market scheme and falls back to the web page
   * when no app handles it. Any other dialog resumes every suspended command chain, which lets a
   * paused login continue.
   */
  @Override
  public void onDialogPositiveClick(DialogFragment d) {
    if("OPEN_PLAY_STORE".equals(d.getTag())) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher")));
      }
      catch(ActivityNotFoundException e) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example Publisher")));
      }
    } else {
      FragmentActivity fragmentActivity = getActivity();

      FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
      RetainedFragment rf = (RetainedFragment) fragmentManager.findFragmentByTag(RETAINED_FRAGMENT_LOGIN);
      CommandLogicController clc = rf.getCommandLogicController();
      List<CommandChain> commandChains = clc.getCommandChains();
      for(CommandChain commandChain : commandChains) {
        if(commandChain.isSuspended()) {
          commandChain.resume();
        }
      }
    }
    d.dismiss();
  }

  /**
   * Declining ends all command chains of the singleton controller, including a paused login.
   */
  @Override
  public void onDialogNegativeClick(DialogFragment d) {
    d.dismiss();
    CommandLogicController.getINSTANCE().disposeCommandChains();
  }

  /**
   * Handled the same way as the negative button.
   */
  @Override
  public void onDialogNeutralClick(DialogFragment d) {
    d.dismiss();
    CommandLogicController.getINSTANCE().disposeCommandChains();
  }

  /**
   * Stores the state for onSaveInstanceState and shows only the views of that pane. It needs the
   * fragment view to exist. The scan screen becomes INVISIBLE instead of GONE, so it keeps its
   * layout space.
   */
  public void setViewState(final ViewState viewState) {
    mViewState = viewState;
    getView().findViewById(R.id.inputLayout_Username).setVisibility(viewState == ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.inputLayout_Password).setVisibility(viewState == ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.switch_autologin).setVisibility(viewState == ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.button_login).setVisibility(viewState == ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.button_globalsetttings).setVisibility(viewState == ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.progressBar_login).setVisibility(viewState == ViewState.PROGRESS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.initial_login_screen).setVisibility(viewState == ViewState.DEMO_VERSION ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.qr_code_login_screen).setVisibility(viewState == ViewState.QR_CODE ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.qr_code_scan_screen).setVisibility(viewState == ViewState.QR_CODE_SCAN ? View.VISIBLE : View.INVISIBLE);
    getView().findViewById(R.id.appTitleImageButton).setVisibility(viewState == ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.appWelcomeTitleImage).setVisibility(viewState != ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.appWelcomeTitle).setVisibility(viewState != ViewState.CREDENTIALS ? View.VISIBLE : View.GONE);
    // Entering the credentials pane overwrites both fields with the stored values, so typed text
    // is replaced. After a reset in doLogin these values are empty.
    if(viewState == ViewState.CREDENTIALS) {
      String un = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("EnteredUsername", "");
      ((EditText)getView().findViewById(R.id.textview_username)).setText(un);

      String password = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Password", "");
      ((EditText)getView().findViewById(R.id.textview_password)).setText(password);
    }
  }

  /**
   * Request code 3 with RESULT_OK continues the login and passes true so that the FORCE check does
   * not reopen the prompt.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // request code 3: biometric authentication for the app login
    if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
      Utilities.hideKeyBoardFrom(getContext(), getView());
      RetainedFragment rf = (RetainedFragment) getFragmentManager().findFragmentByTag(RETAINED_FRAGMENT_LOGIN);
      doLogin(rf, true);
    }
  }

  /**
   * Each constant selects one pane in setViewState. PROGRESS hides all input while a login runs.
   */
  public enum ViewState {
    CREDENTIALS,
    PROGRESS,
    DEMO_VERSION,
    QR_CODE,
    QR_CODE_SCAN
  }

  /**
   * Last pane set by setViewState. It stays null until the first call.
   */
  ViewState mViewState;

  public static LoginFragment newInstance() {
    return new LoginFragment();
  }

  /**
   * A static nested class, so it holds the fragment only through mFragment, which dispose clears
   * in onPause.
   */
  private static class EditorLoginListener implements TextView.OnEditorActionListener {

    private LoginFragment mFragment;

    EditorLoginListener(LoginFragment fragment) {
      mFragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Accepts the custom login action id, Done, and IME_NULL, which is what a hardware Enter key
      // sends. Returning true consumes the event.
      if(actionId == R.integer.login || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
        RetainedFragment rf = (RetainedFragment) mFragment.getFragmentManager().findFragmentByTag(RETAINED_FRAGMENT_LOGIN);
        mFragment.setViewState(LoginFragment.ViewState.PROGRESS);
        mFragment.doLogin(rf, false);
        Utilities.hideKeyBoardFrom(mFragment.getContext(), v);
        return true;
      }
      return false;
    }

    /**
     * Afterwards the listener must not receive editor actions, because mFragment is null. onPause
     * removes it from the editor right after this call.
     */
    public void dispose() {
      mFragment = null;
    }
  }
}
