package de.velnerex.crm.module.entity.localCache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.StringConstants;
import de.velnerex.crm.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton cache for the images of image and signature fields and for the drawer background. A
 * file lives at "crmImages/&lt;entity&gt;/&lt;pk&gt;/&lt;field&gt;/&lt;checksum&gt;", so one
 * entry's images can be found, moved and removed together. The used-bytes counter is keyed
 * "picture".
 */
public class ImageCacheController extends AbstractFileCacheController {

    private static ImageCacheController INSTANCE;

    public static final String CACHE_ID = StringConstants.IMAGE_CACHE_ID;
    private static final String MANAGED_CACHE_ID = StringConstants.MANAGED_IMAGE_CACHE_ID;

    /**
     * Created lazily on the first call.
     */
    public static ImageCacheController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageCacheController();
        }

        return INSTANCE;
    }

    /**
     * On app start, empties the "crmImages" folder and resets the used-bytes counter.
     */
    public static void cleanupImageCache(Context context, boolean cleanupAtAppStart) {
        cleanUpCache(context, getInstance(), MANAGED_CACHE_ID, cleanupAtAppStart);
    }

    /**
     * Writes the image bytes under the given checksum. Returns false when nothing was written.
     */
    public boolean writeToImageCache(Context context, String entity, String pk, String fieldName, String checksum, byte[] image) {
        if (image == null || Utilities.isEmpty(checksum)) {
            return false;
        }
        File file = saveFile(context, resolveFolderName(entity, pk, fieldName), encode(checksum), image);
        return file != null && file.length() == image.length;
    }

    /**
     * Returns the cached file of the image, or null when it is not cached.
     */
    public static File resolveImageFile(Context context, String entity, String pk, String fieldName, String checksum) {
        if (Utilities.isEmpty(checksum)) {
            return null;
        }
        File file = new File(new File(context.getFilesDir(), resolveFolderName(entity, pk, fieldName)), encode(checksum));
        return file.exists() ? file : null;
    }

    /**
     * The cached image as a drawable, or null when it is not cached or cannot be decoded.
     */
    public static Drawable resolveImage(Context context, String entity, String pk, String fieldName, String checksum) {
        File file = resolveImageFile(context, entity, pk, fieldName, checksum);
        if (file == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * A value that carries its image data (Base64) is decoded directly; otherwise the cached file
     * of the value's checksum is used. Returns null when neither gives an image.
     */
    public static Drawable resolveImage(Context context, Resources resources, AttributeValueDataDimensionParcelable value, AttributeMetaDataParcelable attributeMetaData, String pk) {
        if (value == null) {
            return null;
        }
        if (!Utilities.isEmpty(value.value)) {
            Bitmap bitmap = Utilities.getImageAsBitmap(value.value);
            return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
        }
        return resolveImage(context, resolveEntityName(attributeMetaData), pk, attributeMetaData.id, value.checksum);
    }

    public static void removeImage(Context context, String checksum, String entity, String pk, String fieldName) {
        File file = resolveImageFile(context, entity, pk, fieldName, checksum);
        if (file != null) {
            getInstance().removeFileFromCache(context, file);
        }
    }

    /**
     * Removes every cached image of the entry, whatever field or checksum.
     */
    public static void removeImagesOfAttributeContainer(Context context, AttributeContainerParcelable ac) {
        if (ac == null || ac.pk == null) {
            return;
        }
        File entryFolder = new File(context.getFilesDir(), CACHE_ID + "/" + encode(ac.entity) + "/" + encode(ac.pk));
        for (File file : listFiles(entryFolder)) {
            getInstance().removeFileFromCache(context, file);
        }
        Utilities.deleteRecursive(entryFolder);
    }

    /**
     * Moves the images cached for a draft or new entry to the folder of the saved entry, so they
     * are found under the pk the server gave it.
     */
    public static void moveDraftImage(Context context, String draftPk, AttributeContainerParcelable savedEntry) {
        if (savedEntry == null || draftPk == null || draftPk.equals(savedEntry.pk)) {
            return;
        }
        File draftFolder = new File(context.getFilesDir(), CACHE_ID + "/" + encode(savedEntry.entity) + "/" + encode(draftPk));
        File[] fieldFolders = draftFolder.listFiles();
        if (fieldFolders != null) {
            for (File fieldFolder : fieldFolders) {
                File target = new File(context.getFilesDir(), CACHE_ID + "/" + encode(savedEntry.entity) + "/" + encode(savedEntry.pk) + "/" + fieldFolder.getName());
                if (!target.exists() && !target.mkdirs()) {
                    continue;
                }
                File[] images = fieldFolder.listFiles();
                if (images != null) {
                    for (File image : images) {
                        if (!image.renameTo(new File(target, image.getName()))) {
                            Log.e(ImageCacheController.class.getName(), "Image " + image.getName() + " could not be moved!");
                        }
                    }
                }
            }
        }
        Utilities.deleteRecursive(draftFolder);
    }

    /**
     * Gives every image value of the draft that was changed on this device its data (Base64), so
     * the server receives the new image. An image counts as changed when its checksum differs
     * from the stored base entry and its file is cached under the draft or its base entry.
     */
    public static DraftParcelable resolveChangedImagesForAttributeContainer(Context context, DraftParcelable draft) {
        if (draft == null || draft.values == null) {
            return draft;
        }
        AttributeContainerParcelable baseEntry = Utilities.isEmpty(draft.baseAC) ? null
                : AttributeContainerLogicController.resolveAttributeContainer(draft.baseAC, null);
        for (Map.Entry<String, AbstractAttributeValueParcelable> entry : draft.values.entrySet()) {
            if (!(entry.getValue() instanceof AttributeValueDataDimensionParcelable)) {
                continue;
            }
            AttributeValueDataDimensionParcelable image = (AttributeValueDataDimensionParcelable) entry.getValue();
            if (!Utilities.isEmpty(image.value) || Utilities.isEmpty(image.checksum)) {
                continue;
            }
            if (baseEntry != null && baseEntry.values != null
                    && baseEntry.values.get(entry.getKey()) instanceof AttributeValueDataDimensionParcelable
                    && image.checksum.equals(((AttributeValueDataDimensionParcelable) baseEntry.values.get(entry.getKey())).checksum)) {
                continue;
            }
            File file = resolveImageFile(context, draft.entity, draft.pk, entry.getKey(), image.checksum);
            if (file == null && !Utilities.isEmpty(draft.baseAC)) {
                file = resolveImageFile(context, draft.entity, draft.baseAC, entry.getKey(), image.checksum);
            }
            if (file != null) {
                byte[] data = getImageData(file, entry.getKey());
                if (data != null) {
                    image.value = Base64.encodeToString(data, Base64.NO_WRAP);
                    image.byteSize = data.length;
                }
            }
        }
        return draft;
    }

    /**
     * Reads the whole file. Returns null when it cannot be read; the name only labels the log.
     */
    public static byte[] getImageData(File file, String name) {
        byte[] data = new byte[(int) file.length()];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int offset = 0;
            int read;
            while (offset < data.length && (read = inputStream.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            Log.e(ImageCacheController.class.getName(), "Reading image [" + name + "] failed!", e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(ImageCacheController.class.getName(), "Closing image [" + name + "] failed!", e);
                }
            }
        }
    }

    @Override
    protected LinkedHashMap cacheContentByModificationDate(final Context context) {
        HashMap<File, Long> map = new HashMap<>();
        for (File file : listFiles(new File(context.getFilesDir(), CACHE_ID))) {
            map.put(file, file.lastModified());
        }
        return sortByValues(map);
    }

    @Override
    protected String getCacheId() {
        return MANAGED_CACHE_ID;
    }

    private static String resolveFolderName(String entity, String pk, String fieldName) {
        return CACHE_ID + "/" + encode(entity) + "/" + encode(pk) + "/" + encode(fieldName);
    }

    /**
     * Entity of the attribute, which names the cache folder of its images; ids have the form
     * "Field.Entity".
     */
    public static String resolveEntityName(AttributeMetaDataParcelable attributeMetaData) {
        if (attributeMetaData.entityName != null || attributeMetaData.id == null) {
            return attributeMetaData.entityName;
        }
        return attributeMetaData.id.substring(attributeMetaData.id.indexOf('.') + 1);
    }

    /**
     * Keeps each path part a single, safe file name.
     */
    private static String encode(String part) {
        try {
            return URLEncoder.encode(String.valueOf(part), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(part);
        }
    }

    /**
     * All files below the folder, subfolders included.
     */
    private static List<File> listFiles(File folder) {
        List<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(listFiles(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }
}
