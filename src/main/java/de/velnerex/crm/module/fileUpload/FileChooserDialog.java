/*
 * Shows a four-item chooser for getting a file to upload: camera, photo gallery, file explorer or
 * cancel. Each choice starts an activity for result on the CursorMainFragment found by its
 * class-name tag. Results come back to that fragment with request code 42 for the camera, 43 for
 * the gallery and 44 for the file picker, and FileUploadLogicController.handleActivityResult
 * dispatches on those codes. For the camera, the output URI is stored on the fragment before
 * launch so the result handler can read it back.
 */
package de.velnerex.crm.module.fileUpload;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.entity.localCache.FileUploadCacheController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog extends DialogFragment {

  /**
   * Request code sent with the camera permission request; this dialog does not itself start the
   * camera after the user grants it.
   */
  public static final int CAMERA_PERMISSION_REQUEST = 0xB;

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // The switch below dispatches on item position, so reordering these adds means reordering its
    // cases.
    List<String> dialogItems = new ArrayList<>();
    dialogItems.add(getResources().getString(R.string.brandingSettings_menuImage_camera));
    dialogItems.add(getResources().getString(R.string.brandingSettings_menuImage_photos));
    dialogItems.add(getResources().getString(R.string.fileUpload_explorer));
    dialogItems.add(getResources().getString(R.string.cancel));
    String[] items = dialogItems.toArray(new String[0]);

    final CursorMainFragment fragment = (CursorMainFragment)requireActivity()
        .getSupportFragmentManager()
        .findFragmentByTag(CursorMainFragment.class.getName());

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.select_file_action_text,
                           items), (dialog, item) -> {
             // Without the main fragment no result could be delivered, so any choice just
             // dismisses the dialog.
             if (fragment != null) {
               switch (item) {
                 case 0:
                   if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                       != PackageManager.PERMISSION_GRANTED) {
                     // Without camera permission the request goes through the fragment's activity
                     // and no camera is started here.
                     ActivityCompat.requestPermissions(fragment.getActivity(), new String[] { Manifest.permission.CAMERA },
                         CAMERA_PERMISSION_REQUEST);
                   } else {
                     startCameraIntent(fragment);
                   }
                   break;
                 case 1:
                   startGalleryIntent(fragment);
                   break;
                 case 2:
                   startFilePickerIntent(fragment);
                   break;
                 case 3:
                   dismiss();
                   break;
               }
             } else {
               dismiss();
             }
           }).setCancelable(true);
    return builder.create();
  }

  public static void startCameraIntent(CursorMainFragment fragment) {
    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Nothing happens when the fragment has no context or no app handles image capture.
    if (fragment.getContext() != null && captureIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
      Context context = fragment.getContext();
      // empty placeholder file the camera app writes the photo into
      String tmpFileName = "CameraImageTmp" + System.currentTimeMillis();
      // The camera app writes into an existing target, so an empty file is saved first. The
      // millisecond suffix keeps names distinct, and the result handler later replaces the
      // prefixed name with a timestamped one.
      File tmpFile = FileUploadCacheController.getInstance()
          .saveFile(context, "crmImages/cameraTemp", tmpFileName, new byte[0]);
      if (tmpFile != null) {
        // The authority is the package name plus ".fileprovider" and has to match a FileProvider
        // of that authority.
        Uri photoURI = FileProvider.getUriForFile(context,
            fragment.getContext().getPackageName() + ".fileprovider", tmpFile);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        fragment.setFileUploadUri(photoURI);
        fragment.startActivityForResult(captureIntent, 42);
      }
    }
  }

  private void startGalleryIntent(Fragment mainFragment) {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    mainFragment.startActivityForResult(intent, 43);
  }

  private void startFilePickerIntent(Fragment mainFragment) {
    Intent filePickerActionIntent = new Intent(Intent.ACTION_GET_CONTENT);
    filePickerActionIntent.addCategory(Intent.CATEGORY_OPENABLE);
    filePickerActionIntent.setType("*/*");
    // Because several files may be chosen, the result can arrive as clip data instead of a single
    // data URI.
    filePickerActionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    mainFragment.startActivityForResult(filePickerActionIntent, 44);
  }
}
