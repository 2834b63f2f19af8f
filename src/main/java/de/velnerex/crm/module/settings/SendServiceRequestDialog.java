/*
 * Shows a dialog where the user enters an error description and frequency and picks a severity,
 * then hands a report to a mail app. Two ServiceRequestTextWatcher instances keep the send button
 * disabled until both text fields hold text. Sending builds an AppServiceRequestParcelable from
 * the fields, the arguments from newInstance and the stored system information, writes it as
 * pretty-printed JSON to a file in app storage and starts an ACTION_SEND intent with an HTML body
 * and that file attached. The dialog must be created through newInstance, because the send path
 * reads getArguments().
 */
package de.velnerex.crm.module.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.AppServiceRequestParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SystemInformationParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SendServiceRequestDialog extends DialogFragment {

    /**
     * Argument keys; newInstance stores a value only when it is non-empty, so an absent one reads
     * back as null.
     */
    private static final String SERVICE_REQUEST_RECIPIENT = "serviceRequestRecipient";
    private static final String SERVICE_REQUEST_SERVER_VERSION = "serviceRequestServerVersion";
    private static final String SERVICE_REQUEST_APP_VERSION = "serviceRequestAppVersion";

    /**
     * Labels for the severity spinner; the selected label text itself goes into the report.
     */
    private String[] mSeverity = {"Blockiert [P1]", "Kritisch [P2]", "Stark [P3]", "Normal [P4]", "Schwach [P5]"};

    /**
     * Builds the fragment with its arguments bundle; empty or missing values are left out rather
     * than stored as empty strings.
     */
    public static SendServiceRequestDialog newInstance(String serviceRequestRecipient, String aServerVersion, String anAppVersion) {
        SendServiceRequestDialog f = new SendServiceRequestDialog();

        Bundle args = new Bundle();
        if (!Utilities.isEmpty(serviceRequestRecipient)) {
            args.putString(SERVICE_REQUEST_RECIPIENT, serviceRequestRecipient);
        }
        if (!Utilities.isEmpty(aServerVersion)) {
            args.putString(SERVICE_REQUEST_SERVER_VERSION, aServerVersion);
        }
        if (!Utilities.isEmpty(anAppVersion)) {
            args.putString(SERVICE_REQUEST_APP_VERSION, anAppVersion);
        }
        f.setArguments(args);

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder androidBuilder = new AlertDialog.Builder(getActivity());
        // A null parent is passed because the builder, not a view group, becomes the container
        // through setView.
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_send_service_request, null);

        final Context context = dialogView.getContext();
        final Spinner severitySpinner = (Spinner) dialogView.findViewById(R.id.service_request_severity_spinner);
        ArrayAdapter<String> severityAdapter = new ArrayAdapter<>(context, R.layout.select_file_action_text, mSeverity);
        severitySpinner.setAdapter(severityAdapter);
        // Index 3 preselects the fourth label, "Normal [P4]".
        severitySpinner.setSelection(3);

        final EditText errorDescription = (EditText) dialogView.findViewById(R.id.service_request_description);
        final EditText errorFrequency = (EditText) dialogView.findViewById(R.id.service_request_frequency);

        final Button sendButton = (Button) dialogView.findViewById(R.id.send_service_request);
        // Each field gets its own watcher with the roles swapped, so whichever field changes also
        // checks the other before enabling send.
        errorDescription.addTextChangedListener(new ServiceRequestTextWatcher(context, errorDescription, errorFrequency, sendButton));
        errorFrequency.addTextChangedListener(new ServiceRequestTextWatcher(context, errorFrequency, errorDescription, sendButton));
        // Starts disabled because both fields are empty and the watchers fire only on later edits.
        sendButton.setEnabled(false);
        sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_grey_disabled));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is assembled at click time, so it holds the field texts and spinner
                // choice as they are at that moment.
                AppServiceRequestParcelable serviceRequestInfos = createServiceRequestInfos(errorDescription, errorFrequency, severitySpinner, context);
                createServiceRequestMail(context, serviceRequestInfos);

                // The keyboard is hidden before dismissing; the dialog closes even when no mail
                // app was found.
                Utilities.hideKeyBoardFrom(context, errorFrequency);
                dismiss();
            }
        });

        Button cancelButton = (Button) dialogView.findViewById(R.id.send_service_request_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        androidBuilder.setView(dialogView);
        return androidBuilder.create();
    }

    private AppServiceRequestParcelable createServiceRequestInfos(EditText errorDescription, EditText errorFrequency, Spinner severitySpinner, Context context) {
        AppServiceRequestParcelable serviceRequestInfos = new AppServiceRequestParcelable();
        serviceRequestInfos.serverVersion = getArguments().getString(SERVICE_REQUEST_SERVER_VERSION);
        serviceRequestInfos.appVersion = getArguments().getString(SERVICE_REQUEST_APP_VERSION);
        serviceRequestInfos.errorDescription = errorDescription.getText().toString();
        serviceRequestInfos.errorFrequency = errorFrequency.getText().toString();
        serviceRequestInfos.severity = severitySpinner.getSelectedItem().toString();

        // System information comes from the JSON persisted under systemInformation, read with an
        // empty default.
        String json = PersistenceLogicController.getString(context, "systemInformation", "");
        SystemInformationParcelable systemInformationParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable(json, SystemInformationParcelable.class);
        serviceRequestInfos.systemInformation = systemInformationParcelable;

        return serviceRequestInfos;
    }

    private void createServiceRequestMail(Context context, AppServiceRequestParcelable serviceRequestInfos) {
        // The user name falls back to "unknown" when none is stored under EnteredUsername.
        String currentUser = PreferenceManager.getDefaultSharedPreferences(context).getString("EnteredUsername", "unknown");

        // The HTML body repeats the user's entries; the full report, including versions and system
        // information, travels in the attachment.
        String serviceRequestMail = "<html><h2>Der Benutzer " + currentUser +
                " hat einen Fehler in der App gemeldet.</h2>";
        serviceRequestMail += "<h3>User Information:</h3>";
        serviceRequestMail += "<p>Error Description:<br>"+ serviceRequestInfos.errorDescription +"</p>";
        serviceRequestMail += "<p>Error Frequency:<br>"+ serviceRequestInfos.errorFrequency +"</p>";
        serviceRequestMail += "<p>Severity: "+ serviceRequestInfos.severity +"</p>";
        serviceRequestMail += "</html>";

        String pretty = ObjectMapperHelper.INSTANCE.getMappedJsonPrettyPrint(serviceRequestInfos);
        File attachmentFile = createAttachmentFile(context, pretty);

        // The ACTION_SENDTO mailto: selector limits the app choice to mail clients, while the
        // ACTION_SEND intent carries recipient, subject, body and attachment.
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
        emailSelectorIntent.setData(Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        String recipient = getArguments().getString(SERVICE_REQUEST_RECIPIENT);
        if (recipient != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        // Attaches only when the file was written and the fragment is still attached to an
        // activity.
        if (attachmentFile != null && attachmentFile.exists() && getContext() != null && getActivity().getPackageName() != null) {
            // The authority string must match the FileProvider declared for this app, otherwise
            // getUriForFile throws.
            Uri tempUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", attachmentFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[App Serviceanforderung]");
        emailIntent.putExtra(Intent.EXTRA_TEXT,   Utilities.text2Html(serviceRequestMail));
        // The raw HTML goes in EXTRA_HTML_TEXT for apps that read it, alongside the converted
        // EXTRA_TEXT.
        emailIntent.putExtra(Intent.EXTRA_HTML_TEXT,   serviceRequestMail);

        emailIntent.setSelector(emailSelectorIntent);

        // If no app can handle the intent, nothing is started.
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Writes the text into crmDocs/serviceRequestTmp under the app's files directory and returns
     * the file, or null when the folder cannot be made or writing throws.
     */
    private File createAttachmentFile(Context context, String anAttachmentPrettyPrintString) {
        // The millisecond timestamp gives each report its own name, so repeated reports do not
        // share a file.
        String aFileName = "serviceRequestTmp"+System.currentTimeMillis();
        FileOutputStream fileOutputStream = null;
        File outputFile = null;
        try {
            // String.getBytes uses the platform default charset, UTF-8 on Android.
            byte[] toStoreDecoded = anAttachmentPrettyPrintString.getBytes();

            File aFolder = new File(context.getFilesDir(), "crmDocs/serviceRequestTmp");

            if (!aFolder.exists() && !aFolder.mkdirs()) {
                return null;
            }

            outputFile = new File(aFolder, aFileName + ".txt");
            // An existing file is reused; FileOutputStream truncates it before writing.
            if (outputFile.exists() || outputFile.createNewFile()) {
                fileOutputStream = new FileOutputStream(outputFile);
                fileOutputStream.write(toStoreDecoded);

                return outputFile;
            }
        } catch (Exception e) {
            Log.e(SendServiceRequestDialog.class.getName(), "IO exception at create attachment", e);
            return null;
        } finally {
            // The finally block also runs on the return paths, so the stream is flushed and closed
            // after a successful write.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(SendServiceRequestDialog.class.getName(), "Closing ["+aFileName+"] file output failed!", e);
                }
            }
        }
        // Reached only when createNewFile returned false; the returned File then does not exist,
        // which the caller's exists() check filters out.
        return outputFile;
    }
}
