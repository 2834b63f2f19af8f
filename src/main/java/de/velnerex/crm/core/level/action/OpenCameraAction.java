/*
 * Takes a photo with the device camera for an image view level. When the camera permission is
 * missing, it asks for it through the activity and does not start the camera. When the permission
 * is granted, it creates an empty temporary file and passes its FileProvider URI to the capture
 * intent as the output target. It stores that URI on the image fragment and starts the capture
 * from the current level fragment.
 */
package de.velnerex.crm.core.level.action;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.ImageViewLevelFragment;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;

import java.io.File;

/**
 * Triggers the camera to make a photo.
 */
public class OpenCameraAction implements IButtonAction {

	/**
	 * Request code passed to requestPermissions. The same value comes back in the activity's
	 * permission result callback.
	 */
	public static final int CAMERA_PERMISSION_REQUEST = 10;
	private ImageViewLevelFragment mFragment;

	public OpenCameraAction(ImageViewLevelFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public int getDrawableRes() {
		return R.drawable.ic_camera;
	}

	@Override
	public int getStringRes() {
		return R.string.OpenCameraAction_title;
	}

	@Override
	public boolean isAvailableOffline() {
		return true;
	}

	@Override
	public void execute(RetainedFragment retainedFragment) {
		// In the denied branch the camera is not started. Calling execute again after permission
		// is granted goes straight to the capture.
		int checkPermission = ActivityCompat.checkSelfPermission(retainedFragment.getContext(), Manifest.permission.CAMERA);
		if (checkPermission == PackageManager.PERMISSION_GRANTED) {
			startCameraIntent(retainedFragment);
		} else {
			if (retainedFragment.getActivity() != null)
				ActivityCompat.requestPermissions
						(((CursorMainFragment) retainedFragment.getTargetFragment()).getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
		}
	}

	private void startCameraIntent(RetainedFragment retainedFragment) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture is only started when some installed app can handle ACTION_IMAGE_CAPTURE.
		// Otherwise the method does nothing.
		if (intent.resolveActivity(retainedFragment.getContext().getPackageManager()) != null) {
			LevelContainerFragment levelContainerFragment =
					((CursorMainFragment) retainedFragment.getTargetFragment()).mLevelContainerPagerAdapter.getCurrentFragment();
			AbstractLevelFragment levelFragment = levelContainerFragment.mLevelPagerAdapter.getCurrentFragment();

			// Create the File where the photo should go
			String imageFileName = "CameraImageTmp" + System.currentTimeMillis();
			// An empty byte array creates a zero-length file that the camera app can overwrite
			// with the photo.
			byte[] byteArray = {};
			File file = ImageCacheController.getInstance().saveFile(mFragment.getContext(),
					"crmImages/cameraTemp", imageFileName, byteArray);

			// If the cache controller returns no file, no URI is stored and no capture is started.
			if (file != null) {
				// The authority is the app's package name plus ".fileprovider". It has to match a
				// FileProvider declared for that authority, or getUriForFile fails.
				Uri photoURI = FileProvider.getUriForFile(mFragment.getContext(),
						mFragment.getActivity().getPackageName() + ".fileprovider",
						file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				mFragment.setCameraUri(photoURI);
				// The result is delivered to the current level fragment, not to mFragment.
				levelFragment.startActivityForResult(intent, 42);
			}
		}
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	@Override
	public void dispose() {
	}
}
