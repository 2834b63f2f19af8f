package de.velnerex.crm.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;

/**
 * Resolve image resource by adding prefix and suffix to given object
 * <p/>
 * Example: Prefix "icon_" + "status_open" + Suffix "_16"  > icon_status_open_16.png
 */
public class DrawableResolverHelper {

	public static Drawable resolveMipmap(Context context, String name, String prefix, String suffix) {
		return Utilities.resolveDrawable(context, name);
	}

	public static Drawable resolveDrawable(Context context, String name, String prefix, String suffix) {
		return handleDrawable("drawable", context, name, prefix, suffix);
	}

	private static Drawable handleDrawable(String type, Context context, String name, String prefix, String suffix ) {
		// getIdentifier returns 0 for an unknown name, and getDrawable then throws
		// NotFoundException, so an unknown name yields null.
		int resId = context.getResources().getIdentifier(prefix + name + suffix, type, context.getPackageName());
		Drawable drawable = null;
		try {
			drawable = ContextCompat.getDrawable(context, resId);
		} catch (Resources.NotFoundException e) { /* do nothing */ }
		return drawable;
	}


	/**
	 * Needs options from a bounds-only decode. Example: a 4000x3000 image with 500x500 requested
	 * stops the loop at 4, because 375 is not above 500, and 8 is returned. An image that does not
	 * exceed the requested size keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize that is greater than or equal to the requested maximum width or height,
            // and yet still a power of 2
	        // This causes not to exactly match required values
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	        inSampleSize *= 2;
	    }
	    return inSampleSize;
	}

	/**
	 * To scale picture and reduce memory need
	 * @param base64Image String Base64 image
	 * @param stateListDrawableMaxSizeKB int Maximum size permitted
	 * @param reqWidth int Requested output width
	 * @param reqHeight int Requested output height
	 * @return Bitmap Scaled bitmap
	 */
	public static Bitmap decodeBitmap(String base64Image, int stateListDrawableMaxSizeKB, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		// Null or empty input returns null without decoding.
		if (!Utilities.isEmpty(base64Image)) {
			byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
			//Decode picture
			bitmap = decodeBitmap(decodedString, stateListDrawableMaxSizeKB, reqWidth, reqHeight);
		}
		return bitmap;
	}

	/**
	 * To scale picture and reduce memory need
	 * @param sourceBitmap Bitmap original image
	 * @param stateListDrawableMaxSizeKB int Maximum size permitted
	 * @param reqWidth int Requested output width
	 * @param reqHeight int Requested output height
	 * @return Bitmap Scaled bitmap
	 */
	public static Bitmap decodeBitmap(Bitmap sourceBitmap, int stateListDrawableMaxSizeKB, int reqWidth, int reqHeight) {

        byte[] byteArray = resolveByteArrayFromBitmap(sourceBitmap);

		return decodeBitmap(byteArray, stateListDrawableMaxSizeKB, reqWidth, reqHeight);
	}

	/**
	 * To scale picture and reduce memory need
	 * @param bArray byte[] image
	 * @param stateListDrawableMaxSizeKB int Maximum size permitted
	 * @param reqWidth int Requested output width
	 * @param reqHeight int Requested output height
	 * @return Bitmap Scaled bitmap
	 */
	public static Bitmap decodeBitmap(byte[] bArray, int stateListDrawableMaxSizeKB, int reqWidth, int reqHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, not the pixels, to choose the sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bArray, 0, bArray.length, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		Bitmap bitmap = handleBitmapInSampleSize(options, bArray);
		//Avoid oversized images
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
		byte[] byteArray = stream.toByteArray();
		// Each round doubles the sample size, halving both dimensions, and re-encodes until the
		// PNG fits the limit in KB. Quality is an int, so it drops 100, 90, 81, 72. PNG is
		// lossless and ignores quality, so the shrinking comes from the sample size.
		while ((byteArray.length / 1024L) > stateListDrawableMaxSizeKB) {
			quality *= 0.9;
			options.inSampleSize = options.inSampleSize * 2;
			bitmap = handleBitmapInSampleSize(options, bArray);
			stream.reset();
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
			byteArray = stream.toByteArray();
		}

		return bitmap;
	}

	private static Bitmap handleBitmapInSampleSize(BitmapFactory.Options options, byte[] byteArray) {
		Bitmap bitmap;

		// Must be reset, or decodeByteArray returns no bitmap after the bounds pass.
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

		return bitmap;
	}

	/**
	 * Encode Bitmap to be saved as string
	 * @param bitmap Bitmap object to be encoded
	 * @return String
	 */
	public static String encodeBitmap(Bitmap bitmap) {

		byte[] byteArray = resolveByteArrayFromBitmap(bitmap);

		// DEFAULT inserts line breaks into the encoded output.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	public static byte[] resolveByteArrayFromBitmap(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so this keeps every pixel.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		return stream.toByteArray();
	}

}
