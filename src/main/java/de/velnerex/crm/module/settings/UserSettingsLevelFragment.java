/*
 * Shows and edits per-user settings on one level screen: login switches, a mail address for
 * service requests, app and server versions, size limits and usage bars for the document and image
 * caches, compact tabs and a background image. onViewCreated reads the stored AppSettings JSON
 * once, fills each section and keeps the root view in mView, which the later save, reset and
 * result callbacks rely on. Text fields save when they lose focus through CustomTextWatcher, and
 * switches save through onCheckedChanged. Cache clearing asks for confirmation through a popup
 * whose positive click comes back in onDialogPositiveClick. A picked or photographed image is
 * scaled, written to the image cache under its MD5 checksum and shown in the preview.
 */
package de.velnerex.crm.module.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.localCache.AbstractFileCacheController;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.session.biometricAuthentication.CredentialOptionsType;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as its own switch listener and confirm-dialog listener, so the switch and dialog callbacks
 * below tell their sources apart by view id or dialog tag.
 */
public class UserSettingsLevelFragment extends AbstractLevelFragment implements CompoundButton.OnCheckedChangeListener, ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener
{
    /**
     * Request code for the camera permission request; it is separate from the activity request
     * codes 0 (camera) and 1 (gallery) that onActivityResult handles.
     */
    private static final int         CAMERA_PERMISSION_REQUEST = 10;
    /**
     * FOLDER_ENTITY_NAME, FOLDER_PK_NAME and FOLDER_FIEDLNAME_NAME are the three folder names
     * under which the background image is written to, resolved from and removed from the image
     * cache.
     */
    public static final  String      FOLDER_ENTITY_NAME        = "settings";
    public static final  String      FOLDER_PK_NAME            = "usersettings";
    public static final  String      FOLDER_FIEDLNAME_NAME     = "backgroundImage";
    /**
     * Root view saved at the end of onViewCreated; the save, reset and activity-result paths look
     * up their widgets through it, so they need onViewCreated to have run.
     */
    private              View        mView;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters
     *
     * @param fragmentTag the fragment tag
     * @return A new instance of fragment UserSettingsLevelFragment.
     */
    public static UserSettingsLevelFragment newInstance(int fragmentTag)
    {
        UserSettingsLevelFragment fragment = new UserSettingsLevelFragment();
        Bundle                    args     = new Bundle();
        // The int tag is stored as a String under "fragmentTag", so code that reads it back must
        // parse it.
        args.putString("fragmentTag", String.valueOf(fragmentTag));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_level_user_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The settings JSON falls back to an empty string when nothing is stored; appSettings
        // supplies both the server version info and the default service request recipient used
        // below.
        final AppSettingsParcelable appSettings          = ObjectMapperHelper.INSTANCE.getMappedParcelable(PersistenceLogicController.getString(this.getContext(), "AppSettings", ""), AppSettingsParcelable.class);
        final String                serverVersionString = GlobalSettingsActivity.getServerVersionInfo(appSettings.versionInfo);

        // The auto-login switch must be set up before the biometric switch, because
        // setBiometricLoginSwitch reads whether the auto-login switch is checked.
        setAutoLoginSwitch(view);
        setBiometricLoginSwitch(view);
        setBccAddress(view, appSettings.serviceRequestRecipient);
        setAppVersion(view);
        setServerVersion(view, serverVersionString);
        setDocumentCache(view);
        setImageCache(view);
        setBackgroundImage(view);
        setCompactTabs(view);
        setSendServiceRequest(view, appSettings.serviceRequestRecipient, serverVersionString);

        // mView is assigned only after every section is filled, so no setup step can use it; the
        // helpers above get the view as a parameter instead.
        mView = view;
    }

    private void setImageCache(View pView)
    {
        // Both cache sections share one card view; this helper and setDocumentCache each fill
        // their own fields inside it, and the save methods call them again to refresh the card.
        View     tCacheView       = pView.findViewById(R.id.user_settings_cache_cardView);
        double   tUsedCacheInMB   = ImageCacheController.getInstance().getUsedCacheSizeInMB(getActivity());
        EditText tDocumentMaxSize = tCacheView.findViewById(R.id.user_settings_image_cache_max_size);

        // The field shows the configured limit from getCacheSizeInMB, while the progress bar below
        // is scaled to getMaxCacheSizeInMB.
        tDocumentMaxSize.setText(String.valueOf(ImageCacheController.getInstance().getCacheSizeInMB(getContext())));
        tDocumentMaxSize.setOnFocusChangeListener(new CustomTextWatcher(tDocumentMaxSize));

        // Used size is read once here and passed on, so the bar and the usage label show the same
        // value.
        setImageCacheSize(tCacheView, tUsedCacheInMB);
        setCleanImageCacheButtonClickListener(tCacheView);
    }

    private void setDocumentCache(View pView)
    {
        View     tCacheView       = pView.findViewById(R.id.user_settings_cache_cardView);
        double   tUsedCacheInMB   = DocumentCacheController.getInstance().getUsedCacheSizeInMB(getActivity());
        EditText tDocumentMaxSize = tCacheView.findViewById(R.id.user_settings_document_cache_max_size);

        // A new CustomTextWatcher is attached on every call, replacing the one set before, because
        // saveDocumentCacheMaxSize runs this method again after a change.
        tDocumentMaxSize.setText(String.valueOf(DocumentCacheController.getInstance().getCacheSizeInMB(getContext())));
        tDocumentMaxSize.setOnFocusChangeListener(new CustomTextWatcher(tDocumentMaxSize));

        setDocumentCacheSize(tCacheView, tUsedCacheInMB);
        setCleanDocumentCacheButtonClickListener(tCacheView);
    }

    @Override
    public void onDestroyView()
    {
        // Hides the keyboard before super tears down the view, while getView still returns the
        // view the keyboard is bound to.
        Utilities.hideKeyBoardFrom(this.getContext(), this.getView());
        super.onDestroyView();
    }

    @Override
    public String getDisplayName(Context pContext)
    {
        return pContext.getResources().getString(R.string.mainMenuSection_settings);
    }

    @Override
    public Drawable getLevelIcon(Context pContext)
    {
        return ContextCompat.getDrawable(pContext, R.drawable.settings);
    }

    @Override
    public LevelType getLevelType()
    {
        return LevelType.SINGLETON_SETTINGS;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // One listener serves all three switches and picks the action by the id of the switch that
        // changed.
        switch (buttonView.getId())
        {
            case R.id.pref_user_settings_auto_login_switch:
                // Auto-login is kept in the default SharedPreferences under "AutoLogin", unlike
                // the biometric flag, which goes through PersistenceLogicController.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("AutoLogin", isChecked).apply();
                // Re-evaluates the biometric switch, because it is only enabled while auto-login
                // is checked.
                setBiometricLoginSwitch(this.getView());
                break;
            case R.id.pref_user_settings_biometric_login_switch:
                PersistenceLogicController.persistBoolean(getContext(), "biometric_login_enabled", isChecked);
                break;
            case R.id.pref_user_settings_compact_tab_switch:
                changeTabsTitle(isChecked);
                break;
        }
    }

    private void setAutoLoginSwitch(View pView)
    {
        final Switch tAutoLoginSwitch = pView.findViewById(R.id.pref_user_settings_auto_login_switch);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back.
        tAutoLoginSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("AutoLogin", false));

        // With no stored credential option the default is WITH. AVOID disables the switch and
        // leaves it without a listener, so it cannot be changed here.
        String tCredentialsOptionTypeString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("credential_option_type", CredentialOptionsType.WITH.name());
        CredentialOptionsType credentialOptionsType = CredentialOptionsType.valueOf(tCredentialsOptionTypeString);

        if (credentialOptionsType.equals(CredentialOptionsType.AVOID))
            tAutoLoginSwitch.setEnabled(false);
        else
        {
            tAutoLoginSwitch.setEnabled(true);
            tAutoLoginSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Enables the biometric switch only when all three conditions hold: the credential option is
     * WITH, the auto-login switch is checked and the device reports biometric authentication as
     * available. Otherwise the switch stays disabled but still shows the stored value.
     */
    private void setBiometricLoginSwitch(View pView)
    {
        final Switch tAutoLoginSwitch = pView.findViewById(R.id.pref_user_settings_auto_login_switch);

        String tCredentialsOptionTypeString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("credential_option_type", CredentialOptionsType.WITH.name());
        CredentialOptionsType credentialOptionsType = CredentialOptionsType.valueOf(tCredentialsOptionTypeString);

        final Switch tBiometricSwitch = pView.findViewById(R.id.pref_user_settings_biometric_login_switch);
        // setChecked runs before the listener is attached on the first call; on later calls the
        // listener is already attached, so it fires only if the stored value differs from the
        // switch.
        tBiometricSwitch.setChecked(PersistenceLogicController.getBoolean(getContext(), "biometric_login_enabled", false));

        if (credentialOptionsType.equals(CredentialOptionsType.WITH) && tAutoLoginSwitch.isChecked() && Utilities.isBiometricAuthenticationAvailable(getContext()))
        {
            tBiometricSwitch.setOnCheckedChangeListener(this);
            tBiometricSwitch.setEnabled(true);
        }
        else
            tBiometricSwitch.setEnabled(false);
    }

    private void setBccAddress(View pView, String pDefaultMail)
    {
        final EditText tMailSendingEditText = pView.findViewById(R.id.pref_user_settings_mail_sending_text_field);
        String         tSavedBccMail        = PersistenceLogicController.getString(getContext(), "serviceRequestMail", "");

        // An empty stored address falls back to the recipient from the app settings; for example,
        // an empty "serviceRequestMail" shows appSettings.serviceRequestRecipient.
        tMailSendingEditText.setText(tSavedBccMail.isEmpty() ? pDefaultMail : tSavedBccMail);
        tMailSendingEditText.setOnFocusChangeListener(new CustomTextWatcher(tMailSendingEditText));
    }

    private void setCompactTabs(View pView)
    {
        final Switch tCompactTabsSwitch = pView.findViewById(R.id.pref_user_settings_compact_tab_switch);
        tCompactTabsSwitch.setChecked(PersistenceLogicController.getBoolean(getContext(), "useCompactTabs", false));
        tCompactTabsSwitch.setOnCheckedChangeListener(this);
    }

    private void changeTabsTitle(boolean pChecked)
    {
        // The flag is saved before the tab reload runs, so ReloadLevelContainerTabsCommand can
        // read the new value when it rebuilds the tabs.
        PersistenceLogicController.persistBoolean(this.getContext(), "useCompactTabs", pChecked);
        getRetainedVO().mRetainedFragment.getCommandLogicController().createCommandChain(getRetainedVO().mRetainedFragment, new ReloadLevelContainerTabsCommand());
    }

    private void setAppVersion(View pView)
    {
        final Context  tActivity = pView.getContext();
        final TextView tVersion  = pView.findViewById(R.id.pref_user_settings_app_version);
        String         tVersionName;
        try
        {
            // Flag 0 asks only for basic package info, which is all that versionName needs.
            PackageInfo tPackageRef = tActivity.getPackageManager().getPackageInfo(tActivity.getPackageName(), 0);
            tVersionName = tPackageRef.versionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException pE)
        {
            pE.printStackTrace();
            // If the package lookup fails, "1.0.0" is shown, and that text is also what
            // setSendServiceRequest sends as the app version.
            tVersionName = "1.0.0";
        }
        tVersion.setText(tVersionName);

        // tapping the version ten times throws a test crash
        tVersion.setOnClickListener(new View.OnClickListener()
        {
            // The tap counter lives in this anonymous listener, so it is kept for as long as the
            // listener is attached to the view.
            int times = 0;

            @Override
            public void onClick(View v)
            {
                // times is incremented before both comparisons: the 8th tap shows "two", the 9th
                // shows "one" and the 10th resets the counter to 0 and throws.
                if (++times == 9 || times == 8)
                {
                    String timeString = times == 9 ? "one" : "two";
                    Toast.makeText(UserSettingsLevelFragment.this.getContext(), "Only " + timeString + " time left until crash!", Toast.LENGTH_SHORT).show();
                }
                if (times == 10)
                {
                    times = 0;
                    throw new RuntimeException("This is a crash");
                }
            }
        });
    }

    private void setServerVersion(View pView, String pServerVersion)
    {
        final TextView tVersion = pView.findViewById(R.id.pref_user_settings_server_version);
        tVersion.setText(pServerVersion);
    }

    private void setBackgroundImage(View pView)
    {
        String tImageChecksum = PersistenceLogicController.getString(getContext(), "background_picture_checksum", "");
        // An empty stored checksum is passed on unchanged; whatever resolveImage returns, a null
        // result falls back to the default icon in setImageToView.
        setImageToView(ImageCacheController.resolveImage(getContext(), FOLDER_ENTITY_NAME, FOLDER_PK_NAME, FOLDER_FIEDLNAME_NAME, tImageChecksum), pView, true);
    }

    private void setImageToView(Drawable pImage, View pView, boolean pIsOnCreated)
    {
        final ImageView tImageView  = pView.findViewById(R.id.pref_user_settings_imageView);
        final boolean   tIsHelvisApp = ConnectionSettings.isHelvisMode();

        // The popup click listener is attached only on the first call from onViewCreated; calls
        // from onActivityResult pass false and keep the listener already set.
        if (pIsOnCreated)
            tImageView.setOnClickListener(new OnMenuItemClickListener(getContext()));

        // A null image falls back to a mipmap chosen by ConnectionSettings.isHelvisMode(), and the
        // same mode picks the background color below.
        if (pImage == null)
            pImage = ContextCompat.getDrawable(this.getContext(), tIsHelvisApp ? R.mipmap.helvis : R.mipmap.cursor);

        tImageView.setImageDrawable(pImage);
        tImageView.setBackgroundColor(ContextCompat.getColor(getContext(), tIsHelvisApp ? R.color.colorPrimary : R.color.transparent));
    }

    private void setCleanImageCacheButtonClickListener(View pView)
    {
        ImageView tDocumentClean = pView.findViewById(R.id.user_settings_image_delete);
        // Makes the image delete icon visible; the document delete icon is not changed here and
        // keeps the visibility set in the layout.
        tDocumentClean.setVisibility(View.VISIBLE);
        tDocumentClean.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                double tUsedCacheInMB = ImageCacheController.getInstance().getUsedCacheSizeInMB(getActivity());
                // The confirmation dialog appears only when some image cache is in use; with 0.0
                // MB a tap does nothing.
                if (tUsedCacheInMB > 0.0)
                    askUserCacheDeletion("crmImages");
            }
        });

    }

    private void setImageCacheSize(View pView, double pUsedCache)
    {
        ImageCacheController tImageCacheController   = ImageCacheController.getInstance();
        ProgressBar          tCurrentDocumentPercent = pView.findViewById(R.id.user_settings_image_progressbar);

        // The bar's max is the cache's maximum size cast to int and its progress is the used MB
        // rounded to the nearest whole MB. For example, a max of 100.0 and 37.6 MB used give max
        // 100 and progress 38.
        tCurrentDocumentPercent.setMax((int) tImageCacheController.getMaxCacheSizeInMB(getContext()));
        tCurrentDocumentPercent.setProgress((int) Math.round(pUsedCache));
        setProgressColor(tCurrentDocumentPercent, tImageCacheController);

        TextView tCurrentImageCache = pView.findViewById(R.id.user_settings_image_cache_current_size);
        tCurrentImageCache.setText(getUsedCacheSize(pUsedCache));
    }

    private String getUsedCacheSize(double pUsedCache)
    {
        // The used size is formatted to two decimals with the default locale, for example 37.6
        // becomes "37.60" (or "37,60" under a locale that uses a decimal comma), and inserted into
        // the cacheSettings_usage text.
        return getResources().getString(R.string.cacheSettings_usage, String.format("%.2f", pUsedCache));
    }

    private void setProgressColor(ProgressBar pProgressBar, AbstractFileCacheController pController)
    {
        // Usage is compared against 0.8 and 0.4. For example, 0.85 gives red, 0.5 gives orange and
        // 0.39 gives green.
        double tCacheUsageInPercent = pController.getCacheUsageInPercent(getActivity());

        int tGreenColor  = Color.rgb(53, 108, 49);
        int tOrangeColor = Color.rgb(210, 124, 16);
        int tRedColor    = Color.rgb(210, 39, 7);

        int tProgressColor = tGreenColor;
        if (tCacheUsageInPercent >= 0.8)
        {
            tProgressColor = tRedColor;
        }
        else if (tCacheUsageInPercent >= 0.4)
        {
            tProgressColor = tOrangeColor;
        }

        pProgressBar.setProgressTintList(ColorStateList.valueOf(tProgressColor));
        // The track uses the same color with alpha 204 out of 255, about 80 percent opacity, so
        // the filled part and the remaining part share one color.
        pProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(tProgressColor, 204)));
    }

    private void setCleanDocumentCacheButtonClickListener(View pView)
    {
        ImageView tDocumentClean = pView.findViewById(R.id.user_settings_document_delete);
        tDocumentClean.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                double tUsedCacheInMB = DocumentCacheController.getInstance().getUsedCacheSizeInMB(getActivity());
                // Same rule as for images: the dialog appears only when the document cache is not
                // empty, and "crmDocs" is the caller id that onDialogPositiveClick matches.
                if (tUsedCacheInMB > 0.0)
                    askUserCacheDeletion("crmDocs");
            }
        });
    }

    private void setDocumentCacheSize(View pView, double pUsedCache)
    {
        DocumentCacheController tDocumentCacheController = DocumentCacheController.getInstance();
        ProgressBar             tCurrentDocumentPercent  = pView.findViewById(R.id.user_settings_document_progressbar);
        // Same scaling as setImageCacheSize: the max is cast to int and the used MB is rounded to
        // set the progress.
        tCurrentDocumentPercent.setMax((int) tDocumentCacheController.getMaxCacheSizeInMB(getContext()));
        tCurrentDocumentPercent.setProgress((int) Math.round(pUsedCache));
        setProgressColor(tCurrentDocumentPercent, tDocumentCacheController);

        TextView tCurrentDocumentCache = pView.findViewById(R.id.user_settings_document_cache_current_size);
        tCurrentDocumentCache.setText(getUsedCacheSize(pUsedCache));
    }

    private void setSendServiceRequest(View pView, final String pRecipient, final String pServerVersion)
    {
        Button tButton = pView.findViewById(R.id.pref_user_settings_send_service_request);
        tButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The app version is read from the label at click time, so the dialog gets the
                // text that setAppVersion set, including the "1.0.0" fallback.
                final TextView tAppVersion = pView.findViewById(R.id.pref_user_settings_app_version);

                // The dialog is shown through the fragment manager of the main fragment kept in
                // the retained VO; if that manager is null, a toast is shown instead.
                FragmentManager tManager = getRetainedVO().mCursorMainFragment.getFragmentManager();
                if (tManager != null)
                    SendServiceRequestDialog.newInstance(pRecipient, pServerVersion, tAppVersion.getText().toString()).show(tManager, "sendServiceRequest");
                else
                    Toast.makeText(getContext(), "Can not send service request, please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveBccAddress(String pNotTrimmedMail)
    {
        // The same untrimmed address is written to two stores: "serviceRequestMail" through
        // PersistenceLogicController, which setBccAddress reads back, and "BCCaddress" in the
        // default SharedPreferences.
        PersistenceLogicController.persistString(this.getContext(), "serviceRequestMail", pNotTrimmedMail);
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("BCCaddress", pNotTrimmedMail).apply();
    }

    private void saveDocumentCacheMaxSize(String pNewMax)
    {
        // The input arrives non-empty from CustomTextWatcher and is read as whole megabytes.
        int tMaxInMb = Integer.parseInt(pNewMax);

        // A limit below the current usage is rejected and the field is reset to the stored limit.
        // For example, with 12.4 MB used, an entry of 10 shows the old limit again, while 13 is
        // accepted.
        if (tMaxInMb < DocumentCacheController.getInstance().getUsedCacheSizeInMB(getActivity()))
        {
            final View     tCacheView       = mView.findViewById(R.id.user_settings_cache_cardView);
            final EditText tDocumentMaxSize = tCacheView.findViewById(R.id.user_settings_document_cache_max_size);
            tDocumentMaxSize.setText(String.valueOf(DocumentCacheController.getInstance().getCacheSizeInMB(this.getContext())));
        }
        else
        {
            DocumentCacheController.getInstance().setCacheSizeInMB(this.getContext(), tMaxInMb);
            // After saving, the whole document section is rebuilt so the field, the bar and the
            // usage text match the new limit.
            setDocumentCache(mView);
        }
    }

    private void saveImageCacheMaxSize(String pNewMax)
    {
        int tMaxInMb = Integer.parseInt(pNewMax);

        // Same rule as for documents: an image limit below current image usage is rejected and the
        // field shows the stored limit again.
        if (tMaxInMb < ImageCacheController.getInstance().getUsedCacheSizeInMB(getActivity()))
        {
            final View     tCacheView       = mView.findViewById(R.id.user_settings_cache_cardView);
            final EditText tDocumentMaxSize = tCacheView.findViewById(R.id.user_settings_image_cache_max_size);
            tDocumentMaxSize.setText(String.valueOf(ImageCacheController.getInstance().getCacheSizeInMB(this.getContext())));
        }
        else
        {
            ImageCacheController.getInstance().setCacheSizeInMB(this.getContext(), tMaxInMb);
            setImageCache(mView);
        }
    }

    private void saveBackgroundImage(Bitmap pImage)
    {
        ByteArrayOutputStream tByteFormat = new ByteArrayOutputStream();
        // The image is encoded as PNG (lossless, so the quality value 100 has no effect) and the
        // MD5 of those bytes becomes both the stored checksum and the file name in the cache.
        pImage.compress(Bitmap.CompressFormat.PNG, 100, tByteFormat);
        byte[] tImage = tByteFormat.toByteArray();
        String checksum = Utilities.md5(tImage);
        // The checksum is stored before the write, so setBackgroundImage on a later visit resolves
        // this same file.
        PersistenceLogicController.persistString(this.getContext(), "background_picture_checksum", checksum);
        ImageCacheController.getInstance().writeToImageCache(this.getContext(), FOLDER_ENTITY_NAME, FOLDER_PK_NAME, FOLDER_FIEDLNAME_NAME, checksum, tImage);
        // The image section is refreshed because the new image now counts toward image cache
        // usage.
        setImageCache(mView);
    }

    private Bitmap scaleBackgroundImage(Bitmap pImage)
    {
        int tScaledWidth  = getResources().getDimensionPixelSize(R.dimen.background_image_width);
        int tScaledHeight = getResources().getDimensionPixelSize(R.dimen.background_image_height);

        // Each target side is halved when it is larger than the image's side. For example, a
        // 1080-pixel target width and a 640-pixel image give 540; a 400-pixel image gives 540 as
        // well, so the image is still enlarged. Width and height are checked separately, so the
        // aspect ratio can change.
        tScaledWidth = tScaledWidth > pImage.getWidth() ? tScaledWidth / 2 : tScaledWidth;
        tScaledHeight = tScaledHeight > pImage.getHeight() ? tScaledHeight / 2 : tScaledHeight;

        return Bitmap.createScaledBitmap(pImage, tScaledWidth, tScaledHeight, false);
    }

    private void getImageFromGallery()
    {
        Intent tGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // request code 1: pick image from gallery
        startActivityForResult(tGalleryIntent, 1);
    }

    private void getImageFromCamera()
    {
        // With the camera permission missing, the request goes through the activity, and the
        // camera starts only after onRequestPermissionsResult reports a grant.
        if (ActivityCompat.checkSelfPermission(this.requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this.requireActivity(), new String[]{ Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
        }
        else
        {
            startCameraIntent();
        }
    }

    private void startCameraIntent()
    {
        Intent tCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera intent starts only if some activity can handle it; otherwise nothing happens
        // and the user gets no message.
        if (tCameraIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // request code 0: take image with camera
            startActivityForResult(tCameraIntent, 0);
        }
    }

    private void resetImage()
    {
        final ImageView tImageView  = mView.findViewById(R.id.pref_user_settings_imageView);
        boolean         tIsHelvisApp = ConnectionSettings.isHelvisMode();
        // Uses the same default icon and background color rules as setImageToView, so a reset
        // looks the same as a screen with no stored image.
        Drawable        tDrawable    = ContextCompat.getDrawable(this.getContext(), tIsHelvisApp ? R.mipmap.helvis : R.mipmap.cursor);
        tImageView.setImageDrawable(tDrawable);

        // Also resets the background of the navigation drawer header, taken from header view 0 of
        // the main fragment's navigation view.
        ConstraintLayout tBackground = getRetainedVO().mCursorMainFragment.mNavigationView.getHeaderView(0).findViewById(R.id.navigationBackground);
        tBackground.setBackground(tDrawable);

        tImageView.setBackgroundColor(ContextCompat.getColor(getContext(), tIsHelvisApp ? R.color.colorPrimary : R.color.transparent));

        // The checksum must be read before it is cleared, because it identifies the cached file
        // that removeImage deletes.
        String checksum = PersistenceLogicController.getString(this.getContext(), "background_picture_checksum", "");

        ImageCacheController.removeImage(this.getContext(), checksum, FOLDER_ENTITY_NAME, FOLDER_PK_NAME, FOLDER_FIEDLNAME_NAME);
        PersistenceLogicController.persistString(this.getContext(), "background_picture_checksum", "");

    }

    @Override
    protected void onResumeFragment()
    {
        // clean all send temporary Service requests

        // first get all tmp crmDocs
        if (getContext() != null)
        {
            // Empties the folder filesDir/crmDocs/serviceRequestTmp each time the level resumes,
            // before super runs.
            File tCrmDocs = new File(getContext().getFilesDir(), "crmDocs");
            // now get the serviceRequest Dir
            File tServiceRequest = new File(tCrmDocs, "serviceRequestTmp");

            if (tServiceRequest.exists() && tServiceRequest.isDirectory())
            {
                String[] tChildren = tServiceRequest.list();
                for (int i = 0; i < tChildren.length; i++)
                {
                    // Only the direct children of the folder are deleted, one by one; the result
                    // of each delete is ignored and the folder itself stays.
                    new File(tServiceRequest, tChildren[i]).delete();
                }
            }
        }
        super.onResumeFragment();
    }

    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
    {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        Bitmap tScaledImage = null;
        // The request codes match startCameraIntent (0) and getImageFromGallery (1); any other
        // code leaves tScaledImage null, so the code below does nothing.
        switch (pRequestCode)
        {
            case 0: // camera
                if (pResultCode == Activity.RESULT_OK)
                {
                    Bundle tBundle = pData.getExtras();
                    if (tBundle != null)
                        tScaledImage = scaleBackgroundImage((Bitmap) tBundle.get("data"));
                }
                break;
            case 1: // gallery
                if (pResultCode == Activity.RESULT_OK)
                {
                    Uri tUri = pData.getData();
                    if (tUri != null)
                    {
                        // The stream is closed by try-with-resources once the image is decoded;
                        // both exceptions are only logged, so tScaledImage stays null and no image
                        // is saved.
                        try (InputStream tStream = getActivity().getContentResolver().openInputStream(tUri))
                        {
                            Bitmap tImage = BitmapFactory.decodeStream(tStream);
                            tScaledImage = scaleBackgroundImage(tImage);
                        }
                        catch (FileNotFoundException pE)
                        {
                            Log.e("Picture Uploading", "Error while Uploading picture");
                        }
                        catch (IOException pE)
                        {
                            Log.e("Picture Uploading", "Error while Uploading picture");
                        }
                    }
                }
                break;
        }

        Drawable tDrawable = null;
        if (tScaledImage != null)
        {
            // The image is saved first, then wrapped as a BitmapDrawable for the preview; passing
            // false keeps the click listener that onViewCreated attached.
            saveBackgroundImage(tScaledImage);
            tDrawable = new BitmapDrawable(getResources(), tScaledImage);
        }
        if (tDrawable != null)
            setImageToView(tDrawable, mView, false);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is not checked; exactly one granted result starts the camera, and
        // anything else shows the denial toast.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startCameraIntent();
        }
        else
        {
            Toast.makeText(this.getContext(), "Camera Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    private void askUserCacheDeletion(String pType)
    {
        DialogConfigurationVO tDialogVO = new DialogConfigurationVO();

        // The fragment's own tag is set as the listener tag, and pType ("crmImages" or "crmDocs")
        // is the caller id that onDialogPositiveClick matches against the dialog's tag.
        tDialogVO.mDialogTagForListener = this.getTag();
        tDialogVO.mDialogCallerId = pType;
        String tMessageType = pType.equals("crmImages") ? getString(R.string.cache_crmImages_title) : getString(R.string.cache_crmDocs_title);
        tDialogVO.mMessage = getString(R.string.userSettings_clearCache_message, tMessageType);
        tDialogVO.mTitle = getString(R.string.userSettings_clearCache_title);
        tDialogVO.mPositiveButtonText = getString(R.string.yes);
        tDialogVO.mNegativeButtonText = getString(R.string.cancel);

        // The dialog is shown through a HandlePopupCommand chain on the retained fragment rather
        // than directly by this fragment.
        CommandLogicController.getINSTANCE().createCommandChain(getRetainedVO().mRetainedFragment, new HandlePopupCommand(tDialogVO));
    }

    @Override
    public void onDialogPositiveClick(DialogFragment pDialogFragment)
    {
        super.onDialogPositiveClick(pDialogFragment);
        // The tags compared here are the same strings passed as pType to askUserCacheDeletion.
        if (pDialogFragment.getTag().equals("crmImages"))
        {
            ImageCacheController.cleanupImageCache(getContext(), true);
            // After clearing, the bar is set to 0.0 directly instead of reading usage again; the
            // stored background image lived in the image cache, so resetImage also restores the
            // default image and clears its checksum.
            setImageCacheSize(mView, 0.0);
            resetImage();
        }
        else if (pDialogFragment.getTag().equals("crmDocs"))
        {
            DocumentCacheController.cleanupDocumentCache(getContext(), true);
            setDocumentCacheSize(mView, 0.0);
        }
    }

    /**
     * Saves a field's text when it loses focus, not on each keystroke; a single class serves all
     * three fields and picks the save method by the field's id.
     */
    private class CustomTextWatcher implements View.OnFocusChangeListener
    {
        EditText mEditText;

        CustomTextWatcher(EditText pEditText)
        {
            mEditText = pEditText;
        }

        @Override
        public void onFocusChange(View v, boolean pHasFocus)
        {
            // Gaining focus and empty text are both ignored, so clearing a field and leaving it
            // keeps the stored value.
            if (pHasFocus || mEditText == null)
                return;

            String tInput = mEditText.getText().toString();

            if (tInput.isEmpty())
                return;

            switch (mEditText.getId())
            {
                case R.id.pref_user_settings_mail_sending_text_field:
                    saveBccAddress(tInput);
                    break;
                case R.id.user_settings_document_cache_max_size:
                    saveDocumentCacheMaxSize(tInput);
                    break;
                case R.id.user_settings_image_cache_max_size:
                    saveImageCacheMaxSize(tInput);
                    break;
            }
        }
    }

    /**
     * Opens the background image menu with three actions: pick from the gallery, take a photo or
     * reset to the default image.
     */
    private class OnMenuItemClickListener implements View.OnClickListener
    {
        Context mContext;

        OnMenuItemClickListener(Context pContext)
        {
            this.mContext = pContext;
        }

        @Override
        public void onClick(View pView)
        {
            if (mContext == null)
                return;

            // mContext is replaced by the themed wrapper on each click, so later clicks wrap the
            // context already wrapped before.
            mContext = new ContextThemeWrapper(mContext, R.style.PopupMenu);
            PopupMenu tPopup = new PopupMenu(mContext, pView);
            tPopup.getMenuInflater().inflate(R.menu.menu_background_image, tPopup.getMenu());

            Menu tMenu = tPopup.getMenu();

            // Each menu title is rewrapped in a SpannableString with a centering span over its
            // whole length, so every item shows centered.
            for (int i = 0; i < tMenu.size(); i++)
            {
                MenuItem    tItem  = tMenu.getItem(i);
                SpannableString tTmpSpanNewString = new SpannableString(tItem.getTitle());
                tTmpSpanNewString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, tTmpSpanNewString.length(), 0);
                tItem.setTitle(tTmpSpanNewString);
            }

            tPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.menu_open_image_photos:
                            getImageFromGallery();
                            break;
                        case R.id.menu_open_image_camera:
                            getImageFromCamera();
                            break;
                        case R.id.menu_image_reset:
                            resetImage();
                            break;
                    }

                    // Returns true for every item, including ids not matched above, which marks
                    // the click as handled.
                    return true;
                }
            });
            tPopup.show();
        }
    }
}
