/*
 * Turns the results of the camera, gallery and file-picker activities into files in the upload
 * cache, then starts the document upload. handleActivityResult reads the request code and gets one
 * or more URIs. For each URI, getDataAndCreateDocument chooses a file name, reads the bytes either
 * raw or through scaleImage, and hands them to FileUploadCacheController. Camera and gallery
 * images are re-encoded as JPEG until they fit the configured size limit, and selected EXIF tags
 * are kept.
 */
package de.velnerex.crm.module.fileUpload;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.command.DocumentMetaDataCommand;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.entity.localCache.FileUploadCacheController;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.fileUpload.command.StartDocumentUploadCommand;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileUploadLogicController {

  public static final int PERMISSION_READ_EXTERNAL_STORAGE = 0x59;

  public static void handleActivityResult(int requestCode, Intent data, CursorMainFragment mainFragment) {
    boolean createDocument = false;

    switch (requestCode) {
      case 42: // camera photo
        // The camera URI is taken from the fragment and then cleared there, so a later result
        // cannot reuse it.
        Uri tmpUri = mainFragment.getFileUploadUri();
        mainFragment.setFileUploadUri(null);
        File tmpFile = new File(tmpUri.toString());

        FileUploadCacheController.getInstance().removeFileFromCache(mainFragment.getContext(), tmpFile);

        createDocument = getDataAndCreateDocument(tmpUri, mainFragment, true);
        break;
      case 43: // image picked from gallery
      case 44: // file picked from file picker
        if (data != null) {
          if (data.getData() != null) {
            // Only the gallery code 43 turns on resizing; files from the picker are stored byte
            // for byte.
            createDocument = getDataAndCreateDocument(data.getData(), mainFragment, requestCode == 43);
          } else {
            // Without a single data URI, a multi-select result is read from the clip data instead.
            ArrayList<String> uris = getUrisFromClipData(data.getClipData());

            if (uris != null) {
              createDocument =
                  handleFileUpload(uris, mainFragment, requestCode == 43);
            }
          }
        }

        break;
    }

    // The offline toast appears whenever Utilities.isReachable reports false, even if nothing was
    // stored; the upload command chain starts only when reachable and at least one file was
    // stored.
    if (!Utilities.isReachable(mainFragment.getActivity())) {
      Toast.makeText(mainFragment.getContext(), mainFragment.getString(R.string.fileUpload_offline_message), Toast.LENGTH_LONG).show();
    } else if (createDocument) {
      CommandLogicController.getINSTANCE()
          .createCommandChain(mainFragment.mRetainedFragment, new StartDocumentUploadCommand(mainFragment));
    }
  }

  private static boolean getDataAndCreateDocument(Uri data, CursorMainFragment mainFragment, boolean resize) {
    Context context = mainFragment.getContext();

    if (data != null && context != null) {
      try {
        String fileName = getFileName(data, context);

        // Missing names and camera placeholder names are replaced by IMG_ plus the current
        // timestamp and a .jpg suffix.
        if (fileName == null || fileName.contains("CameraImageTmp")) {
          fileName = "IMG_" + getCurrentTimeStamp() + ".jpg"; //set default file name with timestamp
        }

        byte[] byteArray;
        if (resize) {
          byteArray = scaleImage(context, data);
        } else {
          byteArray = getDataFromUri(data, context);
        }

        // Returns whatever the cache reports for storing the file linked to the fragment's
        // dependent upload file; a null byte array gives false.
        if (byteArray != null) {
          return FileUploadCacheController.getInstance()
              .storeFileToUpload(mainFragment.getContext(), fileName, byteArray, mainFragment.getDependentUploadFile());
        }
      } catch (IOException e) {
        Log.e(FileUploadLogicController.class.getName(), "Error getting file data for file upload.");
      }
    }

    return false;
  }

  private static byte[] scaleImage(Context c, Uri imageUri) {
    try {
      String appSettingsData = PersistenceLogicController.getString(c, "AppSettings", "");
      AppSettingsParcelable appSettings =
          ObjectMapperHelper.INSTANCE.getMappedParcelable(appSettingsData, AppSettingsParcelable.class);
      // maxImageSize is in KB; maxSize, like the size compared with it below, is in bytes.
      long maxSize = DocumentMetaDataCommand.ONE_KB * (long)appSettings.maxImageSize;

      ExifInterface exifInterfaceSrc;
      Bitmap image;
      // Two streams are opened on the same URI because reading EXIF and decoding the bitmap each
      // consume a stream from its start.
      try (InputStream exifStream = c.getContentResolver().openInputStream(imageUri);
           InputStream imageStream = c.getContentResolver().openInputStream(imageUri)) {
        exifInterfaceSrc = new ExifInterface(exifStream);
        image = BitmapFactory.decodeStream(imageStream);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Compression starts at full quality and lowers it only while the result exceeds maxSize.
      int quality = 100;
      image.compress(Bitmap.CompressFormat.JPEG, quality, out);
      byte[] byteArray = out.toByteArray();
      long size = byteArray.length;

      // stop once quality can't be lowered any further
      while (size > maxSize && quality > 0) {
        // The compound assignment truncates to an int, giving 100, 90, 81, 72, 64, 57, 51 and so
        // on down to 1 and then 0. The loop therefore always ends, at worst with a quality-0 image
        // that is still above the limit.
        quality *= 0.9;
        out.reset();
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byteArray = out.toByteArray();
        size = byteArray.length;
      }
      out.close();

      String fileName = "CameraImageTmp" + System.currentTimeMillis();
      // Encoding from a Bitmap keeps none of the source metadata, so the JPEG is written to a
      // temporary file where ExifInterface can add the chosen tags back.
      File file = DocumentCacheController.getInstance().saveFile(c, "uploadFiles/resizeTemp", fileName, byteArray);

      if (file != null) {
        ExifInterface exifInterfaceDest = new ExifInterface(file.getPath());

        for (String exifTag : getExifAttributesToCopy()) {
          String attr = exifInterfaceSrc.getAttribute(exifTag);
          if (attr != null)
            exifInterfaceDest.setAttribute(exifTag, attr);
        }
        exifInterfaceDest.saveAttributes();

        // The bytes are read back from the file so the returned data includes the copied EXIF
        // tags.
        byteArray = ImageCacheController.getImageData(file, "resizeTmp");

        //delete temp file and its folder after scaling: doUpload takes each folder of the upload
        //cache as one upload
        file.delete();
        file.getParentFile().delete();

        return byteArray;
      }
    } catch (IOException e) {
      Log.e(FileUploadLogicController.class.getName(), e.getMessage());
    }

    // Returns null after an IOException or when the temporary file could not be saved; the caller
    // then stores nothing.
    return null;
  }

  /**
   * Orientation is among the copied tags, so a resized photo keeps the rotation its EXIF data
   * describes.
   */
  private static String[] getExifAttributesToCopy() {
    return new String[] {
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_SUBSEC_TIME,
        ExifInterface.TAG_WHITE_BALANCE };
  }

  private static String getCurrentTimeStamp() {
    // The pattern gives year-month-day, an underscore, then hours:minutes:seconds, so files made
    // in the same second get the same name.
    return new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
  }

  public static boolean handleFileUpload(ArrayList<String> uris, CursorMainFragment mainFragment, boolean resize) {
    boolean ret = false;

    for (int i = 0,
             urisSize = uris.size(); i < urisSize; i++) {
      // The call comes before ret so it runs for every URI; with ret first, short-circuiting would
      // skip all URIs after the first success. The result is true if at least one file was stored.
      if (getDataAndCreateDocument(Uri.parse(uris.get(i)), mainFragment, resize) || ret) {
        ret = true;
      }
    }

    return ret;
  }

  /**
   * Returns an empty list, not null, when there is no clip data or documents cannot be created;
   * the second case also shows a toast.
   */
  public static ArrayList<String> getUrisFromClipDataWithCheck(ClipData clipData, Context context) {
    if (clipData != null) {
      boolean canCreate = EntityMetaDataLogicController.isCreatable("Document");
      if (canCreate) {
        return getUrisFromClipData(clipData);
      } else {
        Toast.makeText(context, context.getString(R.string.fileUpload_documentDisabled_message), Toast.LENGTH_LONG)
            .show();
      }
    }

    return new ArrayList<>();
  }

  /**
   * Items without a URI are skipped. Null clip data gives null rather than an empty list, and
   * handleActivityResult checks for that null.
   */
  public static ArrayList<String> getUrisFromClipData(ClipData clipData) {
    if (clipData != null) {
      ArrayList<String> uris = new ArrayList<>(clipData.getItemCount());
      for (int i = 0; i < clipData.getItemCount(); i++) {
        ClipData.Item currentItem = clipData.getItemAt(i);
        if (currentItem.getUri() != null) {
          uris.add(currentItem.getUri().toString());
        }
      }

      return uris;
    }

    return null;
  }

  private static String getFileName(Uri imageUri, Context context) throws IllegalArgumentException {
    Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);

    if (cursor != null) {
      // An empty query result is treated as an error rather than falling back to the path segment.
      if (cursor.getCount() <= 0) {
        cursor.close();
        throw new IllegalArgumentException("Can't resolve file name, cursor is empty");
      }

      cursor.moveToFirst();
      int fileNameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
      String fileName = cursor.getString(fileNameIndex);
      cursor.close();

      return fileName;
    } else {
      // Without a provider cursor, the last path segment of the URI is used as the name.
      return imageUri.getLastPathSegment();
    }
  }

  private static byte[] getDataFromUri(Uri data, Context c) throws IOException {
    InputStream inputStream;
    inputStream = c.getContentResolver().openInputStream(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies the stream in chunks of up to ONE_MB bytes; a null stream yields an empty array
    // rather than an error.
    byte[] buffer = new byte[DocumentMetaDataCommand.ONE_MB];

    if (inputStream != null) {
      try {
        int readIndex;
        while ((readIndex = inputStream.read(buffer)) != -1) {
          out.write(buffer, 0, readIndex);
        }
      } finally {
        inputStream.close();
      }
    }

    return out.toByteArray();
  }

  /**
   * Rotates nothing; it only maps the EXIF orientation to 90, 180 or 270 degrees. It returns 0 for
   * a normal or flipped orientation, a missing tag or a read error.
   */
  public static int rotateImageIfRequired(Uri data, Context c) {
    try {
      InputStream is = c.getContentResolver().openInputStream(data);
      try {
        ExifInterface ei = new ExifInterface(is);
        int orientation =
            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
          case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
          case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        }
      } finally {
        if (is != null) {
          is.close();
        }
      }
    } catch (IOException e) {
      Log.e(FileUploadLogicController.class.getName(), e.getMessage());
    }

    return 0;
  }

  public static boolean checkUserPermission(CursorMainFragment fragment) {
    // When READ_EXTERNAL_STORAGE is not granted, returns false and asks for it; the answer comes
    // back to the fragment with code PERMISSION_READ_EXTERNAL_STORAGE.
    if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      fragment.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_READ_EXTERNAL_STORAGE);
      return false;
    } else {
      return true;
    }
  }
}
