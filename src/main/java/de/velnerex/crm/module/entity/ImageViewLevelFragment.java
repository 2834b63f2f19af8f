/*
 * Lets the user view and replace an image attribute value. resolveAvailableActions offers only an
 * apply action for read-only attributes; otherwise it adds gallery and camera actions, plus
 * reset-to-default when the value carries a checksum. onActivityResult chains the steps: a gallery
 * pick or a camera shot both start the crop activity. The crop result is then decoded, scaled to
 * the metadata limits, kept in mBitmap, shown, and applied through ApplyImageAction. mCameraUri,
 * set through setCameraUri, links a camera shot to its later crop and cache cleanup.
 */
package de.velnerex.crm.module.entity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImage;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.action.ApplyImageAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.OpenCameraAction;
import de.velnerex.crm.core.level.action.OpenImageGalleryAction;
import de.velnerex.crm.core.level.action.ResetToDefaultImageAction;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.fileUpload.FileUploadLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.DrawableResolverHelper;
import de.velnerex.crm.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageViewLevelFragment extends AbstractImageViewLevelFragment
{
    /**
     * Uri of the pending camera photo; null when no shot is pending, and cleared again after a
     * successful crop.
     */
    private Uri mCameraUri;

    /**
     * The level number is stored as the string "fragmentTag" (3 gives "3"), and attributePK is
     * kept under "entryPk".
     */
    public static ImageViewLevelFragment newInstance(AttributeValueDataDimensionParcelable attributeValue, AttributeMetaDataParcelable attributeMetaData, String attributePK, int level, String levelTag)
    {
        ImageViewLevelFragment myFragment = new ImageViewLevelFragment();

        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(level));
        args.putString("sourceTag", levelTag);
        args.putParcelable("value", attributeValue);
        args.putString("entryPk", attributePK);
        args.putParcelable("attributeMetadata", attributeMetaData);

        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    protected List<IButtonAction> resolveAvailableActions() {
        List<IButtonAction> availableActions = new ArrayList<>();

        // The apply action is added in every case, ahead of any editing actions.
        availableActions.add(new ApplyImageAction(null, true));
        if(!getAttributeMetaData().readOnlyApp)
        {
            availableActions.add(new OpenImageGalleryAction());
            availableActions.add(new OpenCameraAction(this));

            AttributeValueDataDimensionParcelable checksumAttributeValue = getArguments().getParcelable("value");
            // Reset is offered only when a value exists and its checksum is non-empty.
            if(checksumAttributeValue != null && !Utilities.isEmpty(checksumAttributeValue.checksum))
            {
                availableActions.add(new ResetToDefaultImageAction(checksumAttributeValue, null));
            }
        }

        return availableActions;
    }

    @Override
    protected void initSubFabsOffset()
    {
        super.initSubFabsOffset();

        // The sub-FAB animation runs only for editable attributes, matching the extra actions
        // added above.
        if(!getAttributeMetaData().readOnlyApp) { handleFabAnimation(); }
    }

    @Override
    public boolean beforeClose(final AbstractCommand currentCommand)
    {
        // Runs ApplyImageAction with its flag false against the retained fragment before the
        // superclass decides whether the close goes ahead.
        new ApplyImageAction(null, false).execute(getRetainedVO().mRetainedFragment);

        return super.beforeClose(currentCommand);
    }

    @Override
    public void setImage(Drawable drawable)
    {
        // Hides the signature overlay view before each image is shown.
        getView().findViewById(R.id.signature_t1_view).setVisibility(View.GONE);
        super.setImage(drawable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        CropImage.ActivityResult result;
        // May be null, in which case a crop result is not decoded.
        AttributeMetaDataParcelable attributeMetadata = getArguments().getParcelable("attributeMetadata");

        switch (requestCode)
        {
            // image picked from the gallery
            case 43:
                // A cancelled pick leaves the current image unchanged.
                if (resultCode == AppCompatActivity.RESULT_OK)
                {
                    Uri pickedImage = data.getData();

                    if(pickedImage != null)
                    {
                        // A padding ratio of 0 makes the initial crop window cover the whole
                        // image; passing this fragment sends the crop result back here as code
                        // 203.
                        CropImage.activity(pickedImage).setInitialCropWindowPaddingRatio(0).start(getContext(), this);
                    }
                }
                break;
            // picture taken with the camera
            case 42:
                if (resultCode == AppCompatActivity.RESULT_OK)
                {
                    // Without a stored camera uri, the photo result is ignored.
                    if(mCameraUri != null)
                    {
                        // The rotation the helper reports for the captured file becomes the crop
                        // screen's initial rotation.
                        int rotation = FileUploadLogicController.rotateImageIfRequired(mCameraUri, getContext());
                        CropImage.activity(mCameraUri).setInitialCropWindowPaddingRatio(0).setInitialRotation(rotation).start(getContext(), this);
                    }
                }
                break;
            // result of the crop activity
            case 203:
                // Read before the resultCode check; it may be null, which the next lines handle.
                result = CropImage.getActivityResult(data);
                if (resultCode == AppCompatActivity.RESULT_OK)
                {
                    Uri resultUri = (result != null) ? result.getUriContent() : null;

                    if(resultUri != null && attributeMetadata != null)
                    {
                        try
                        {
                            Bitmap bitmap;
                            // try-with-resources closes the stream even when decoding throws.
                            try (InputStream inputStream = requireActivity().getContentResolver().openInputStream(resultUri))
                            {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                            // Scaling is bounded by the metadata's maxFileSize, maxWidth and
                            // maxHeight.
                            mBitmap = DrawableResolverHelper.decodeBitmap(bitmap, attributeMetadata.maxFileSize, attributeMetadata.maxWidth, attributeMetadata.maxHeight);

                            // Flags the level as holding a changed, non-empty value.
                            setChanged(true);
                            setIsEmpty(false);

                            if(mCameraUri != null)
                            {
                                // Once a crop succeeds, the camera file is removed from the image
                                // cache and the uri cleared, so a later gallery crop does not
                                // remove it again.
                                File scaledImageFile = new File(mCameraUri.toString());
                                ImageCacheController.getInstance().removeFileFromCache(getContext(), scaledImageFile);
                                mCameraUri = null;
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            // Failures are only logged; mBitmap keeps its earlier value, which is
                            // shown again below.
                            Log.e(ImageViewLevelFragment.class.getName(), "File not found exception at onActivityResult() -> Crop View");
                        }
                        catch (IOException e)
                        {
                            Log.e(ImageViewLevelFragment.class.getName(), "IO exception at onActivityResult() -> Crop View");
                        }
                    }
                }
                break;
        }

        // Runs for every request code, so an ignored or failed result redisplays whatever bitmap
        // was already held.
        if (mBitmap != null) { setImage(new BitmapDrawable(getResources(), mBitmap)); }

        if(requestCode == 203)
        {
            // Posted to the view's queue, so the apply runs after this callback returns; it
            // happens for code 203 whatever resultCode was, cancelled crops included.
            requireView().post(() -> new ApplyImageAction(null, true).execute(getRetainedVO().mRetainedFragment));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only exactly one granted result reopens the camera; a denial or an empty array from an
        // interrupted request shows the toast, and requestCode is not checked.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { new OpenCameraAction(this).execute(getRetainedVO().mRetainedFragment); }
        else { Toast.makeText(getContext(), "Camera Permission Denied", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Must be called before the camera result arrives; otherwise code 42 skips cropping.
     */
    public void setCameraUri(Uri cameraUri) { mCameraUri = cameraUri; }

    @Override
    public int resolveDefaultBitmap() { return R.drawable.ic_image_default; }

    @Override
    protected int resolveLevelIcon() { return R.drawable.ic_image; }
}
