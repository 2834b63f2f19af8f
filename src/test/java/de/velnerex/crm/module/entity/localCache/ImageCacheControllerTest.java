package de.velnerex.crm.module.entity.localCache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The image cache keeps field images per entry, so changed images reach the server on save and the
 * images of a saved new entry are found under the pk the server gave it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheControllerTest {

    private Application mContext;

    @Before
    public void setUp() throws ReflectiveOperationException {
        mContext = RuntimeEnvironment.getApplication();
        DatabaseTestSupport.freshDatabase(mContext);
        ImageCacheController.cleanupImageCache(mContext, true);
    }

    private static AttributeValueDataDimensionParcelable image(String checksum) {
        AttributeValueDataDimensionParcelable value = new AttributeValueDataDimensionParcelable();
        value.checksum = checksum;
        return value;
    }

    @Test
    public void imagesOfAnEntryAreMovedAndRemovedTogetherAndCountedInTheCacheSize() {
        byte[] photo = {1, 2, 3, 4};
        byte[] logo = {5, 6};
        ImageCacheController cache = ImageCacheController.getInstance();
        assertTrue(cache.writeToImageCache(mContext, "Customer", "Draft_Customer_1", "Photo.Customer", "aa", photo));
        assertTrue(cache.writeToImageCache(mContext, "Customer", "Draft_Customer_1", "Logo.Customer", "bb", logo));
        assertEquals(6, Math.round(cache.getUsedCacheSizeInMB(mContext) * 1024 * 1024));

        AttributeContainerParcelable saved = new AttributeContainerParcelable();
        saved.entity = "Customer";
        saved.pk = "C7";
        ImageCacheController.moveDraftImage(mContext, "Draft_Customer_1", saved);

        assertNull(ImageCacheController.resolveImageFile(mContext, "Customer", "Draft_Customer_1", "Photo.Customer", "aa"));
        assertArrayEquals(photo, ImageCacheController.getImageData(
                ImageCacheController.resolveImageFile(mContext, "Customer", "C7", "Photo.Customer", "aa"), "photo"));
        assertNotNull(ImageCacheController.resolveImageFile(mContext, "Customer", "C7", "Logo.Customer", "bb"));

        ImageCacheController.removeImagesOfAttributeContainer(mContext, saved);
        assertNull(ImageCacheController.resolveImageFile(mContext, "Customer", "C7", "Logo.Customer", "bb"));
        assertEquals(0, Math.round(cache.getUsedCacheSizeInMB(mContext) * 1024 * 1024));
    }

    @Test
    public void onlyImagesChangedAgainstTheStoredEntryAreSentWithTheirData() {
        AttributeContainerParcelable stored = new AttributeContainerParcelable();
        stored.entity = "Customer";
        stored.pk = "C1";
        stored.values.put("Photo.Customer", image("old"));
        stored.values.put("Logo.Customer", image("same"));
        DatabaseManager.getInstance().create(stored, true);

        byte[] newPhoto = {9, 8, 7};
        ImageCacheController.getInstance().writeToImageCache(mContext, "Customer", "C1", "Photo.Customer", Utilities.md5(newPhoto), newPhoto);
        ImageCacheController.getInstance().writeToImageCache(mContext, "Customer", "C1", "Logo.Customer", "same", new byte[]{1});

        DraftParcelable draft = new DraftParcelable();
        draft.pk = "Draft_Customer_2";
        draft.baseAC = "C1";
        draft.entity = "Customer";
        draft.values.put("Photo.Customer", image(Utilities.md5(newPhoto)));
        draft.values.put("Logo.Customer", image("same"));
        draft.values.put("Badge.Customer", image(null));

        ImageCacheController.resolveChangedImagesForAttributeContainer(mContext, draft);

        AttributeValueDataDimensionParcelable photo = (AttributeValueDataDimensionParcelable) draft.values.get("Photo.Customer");
        assertArrayEquals(newPhoto, Base64.decode(photo.value, Base64.DEFAULT));
        assertEquals(3, photo.byteSize);
        assertNull(((AttributeValueDataDimensionParcelable) draft.values.get("Logo.Customer")).value);
        assertNull(((AttributeValueDataDimensionParcelable) draft.values.get("Badge.Customer")).value);
    }
}
