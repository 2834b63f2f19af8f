/*
 * Stand-in for the image crop library that the app's image level uses. That library is not served
 * by Maven Central. Its crop screen is host UI; this stand-in does not show one: start() hands the
 * picked image back uncropped, as the crop screen's result (request code 203, RESULT_OK), so the
 * app's flow goes on. It has only the members the app calls.
 */
package com.canhub.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public final class CropImage {

    /** The request code the crop result arrives under. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result the crop screen sent, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null && data.getData() != null ? new ActivityResult(data.getData()) : null;
    }

    public static final class ActivityBuilder {

        private final Uri mUri;

        private ActivityBuilder(Uri uri) {
            mUri = uri;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            return this;
        }

        public ActivityBuilder setInitialRotation(int rotation) {
            return this;
        }

        /** Delivers the image to the fragment as the crop result, after the current message. */
        public void start(Context context, final Fragment fragment) {
            final Intent result = new Intent();
            result.setData(mUri);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded()) {
                        fragment.onActivityResult(CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);
                    }
                }
            });
        }
    }

    public static final class ActivityResult {

        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        /** The content URI of the cropped image. */
        public Uri getUriContent() {
            return mUri;
        }
    }
}
