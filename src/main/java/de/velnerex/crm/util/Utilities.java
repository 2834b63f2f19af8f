/*
 * Static helpers that screens call directly. They share no state except the "simulateOfflineMode"
 * preference, which simulateOfflineMode writes and isReachable reads. They cover launching the
 * login screen and starting external apps through intents, which start only when some activity
 * resolves them. They also cover keyboard and connectivity checks on the current activity, text
 * and HTML emptiness tests, bitmap and drawable conversion, masking and graying, and date, hash,
 * device-name and file helpers. resolveDrawable falls back to resolveEntityDrawable, which reads
 * entity metadata from the retained fragment of a CursorMainActivity, so that path needs such an
 * activity as context.
 */
package de.velnerex.crm.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.entity.parcelable.StatusMessageParcelable;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.module.session.biometricAuthentication.LoginBiometricLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * collection of useful functions
 */
public class Utilities
{

    /**
     * Derives a stable id from the string hash, negating negative hashes so the id is positive;
     * equal keys always give the same id, while distinct keys can share one when their hashes
     * collide.
     */
    public static int generateViewId(String key)
    {
        return key.hashCode() < 0 ? key.hashCode() * -1 : key.hashCode();
    }


    /**
     * Multiplies by the screen density and truncates, e.g. 10 dp at density 2.625 gives 26.25,
     * returned as 26.
     */
    public static int dp2px(Context context, final int dp)
    {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }


    /**
     * Only the large and xlarge screen size classes count as tablet; small, normal and undefined
     * size classes return false.
     */
    public static boolean isTablet(Context context)
    {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

    /// start login activity preventing new stack
    private static void goToLoginActivity(Activity activity, boolean shutdown)
    {
        // NEW_TASK is added in both modes; shutdown additionally clears the whole task and carries
        // EXIT=true, while a normal return uses CLEAR_TOP so activities above an existing
        // LoginActivity are finished.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (shutdown)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("EXIT", true);
        }
        else
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

    /// start login activity preventing new stack (session must have been logged off)
    public static void startLoginActivity(Activity activity)
    {
        goToLoginActivity(activity, false);
    }

    /// start login activity preventing new stack (shutdown application)
    public static void closeApp(Activity activity)
    {
        goToLoginActivity(activity, true);
    }

    /**
     * Writes the flag through the application context so it outlives the activity; isReachable
     * reads the same key.
     */
    public static void simulateOfflineMode(Activity activity, boolean simulate)
    {
        Context appContext = activity.getApplicationContext();
        PersistenceLogicController.persistBoolean(appContext, "simulateOfflineMode", simulate);
    }

    /// check whether the host is reachable
    public static boolean isReachable(Activity activity)
    {
        // A null activity skips the simulation check and, since null is no
        // ConnectionChangeReceiverActivity, ends up reported as reachable.
        if (null != activity)
        {
            Context appContext = activity.getApplicationContext();
            // offline simulation is turned on ?
            if (null != appContext && PersistenceLogicController.getBoolean(appContext, "simulateOfflineMode", false))
            {
                return false;
            }
        }

        // Activities that do not implement ConnectionChangeReceiverActivity are treated as
        // connected; the others report their own current state.
        return (!(activity instanceof ConnectionChangeReceiverActivity) || ((ConnectionChangeReceiverActivity) activity).isConnected());
    }

    /// check the connection should the device come to life again
    public static void checkConnection(Activity activity)
    {
        // Feeds the activity's current connection state back into its handler; for any other
        // activity this does nothing.
        if (activity instanceof ConnectionChangeReceiverActivity)
        {
            ((ConnectionChangeReceiverActivity) activity).handleNetworkConnection(((ConnectionChangeReceiverActivity) activity).isConnected());
        }
    }

    /// hide keyboard
    public static void hideKeyBoardFrom(Context context, View view)
    {
        // The token comes from the given view, so the view must belong to the window whose
        // keyboard should close.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /// show keyboard
    public static void showKeyBoard(Context context)
    {
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imgr)
        {
            // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
            // already shown can hide it.
            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /// convert html to plain text
    public static String text2Html(String htmlString)
    {
        // Null or blank input returns an empty string instead of being parsed; otherwise the
        // parsed HTML is flattened to its text with tags removed.
        if (Utilities.isEmpty(htmlString))
        {
            return "";
        }
        return android.text.Html.fromHtml(htmlString, 0).toString();
    }

    public static boolean isEmptyHtml(String html)
    {
        // remove HEAD tag to get html content only
        html = html.replaceAll("(?s)" + Pattern.quote("<head>") + ".*?" + Pattern.quote("</head>"), "");

        return isEmpty(Html.fromHtml(html).toString());
    }

    public static boolean isEmpty(String s)
    {
        // Whitespace-only strings count as empty because the value is trimmed before the
        // comparison.
        return ((null == s || s.trim().equals("")));
    }

    public static boolean isEmpty(Object o)
    {
        // Objects other than strings count as empty only when null; strings follow the trimmed
        // rule of the String overload.
        return ((null == o || (o instanceof String && ((String) o).trim().equals(""))));
    }

    /**
     * Returns a new list in reverse order and leaves the input untouched, e.g. [a, b, c] becomes
     * [c, b, a]; appending at size() is a plain append.
     */
    public static <T extends Parcelable> ArrayList<T> reOrder(ArrayList<T> orig)
    {
        ArrayList<T> reordered = new ArrayList<T>();
        for (int i = orig.size() - 1; i >= 0; i--)
        {
            reordered.add(reordered.size(), orig.get(i));

        }
        return reordered;
    }

    public static void startCallIntent(Context context, String phoneNumber)
    {
        if (false == Utilities.isEmpty(phoneNumber))
        {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call;
            // blank numbers and devices without a dialer do nothing.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));

            if (null != phoneIntent.resolveActivity(context.getPackageManager()))
            {
                context.startActivity(phoneIntent);
            }
        }
    }

    public static void startMailIntent(Context context, Intent mailIntent)
    {

        // The caller supplies the intent with its action and extras; this sets the mailto: data
        // and starts it only if some app can handle it.
        mailIntent.setType("text/html");
        mailIntent.setData(Uri.parse("mailto:"));

        if (null != mailIntent.resolveActivity(context.getPackageManager()))
        {
            context.startActivity(mailIntent);
        }
    }

    public static void startUrlIntent(Context context, String url)
    {

        if (false == Utilities.isEmpty(url))
        {
            String cueUrl = url.startsWith("http") ? url : "http://" + url;

            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cueUrl));

            if (null != urlIntent.resolveActivity(context.getPackageManager()))
            {
                context.startActivity(urlIntent);
            }
        }
    }

    public static void startMapIntent(Context context, String address)
    {

        // The address is URL-encoded into a geo query, and the intent is pinned to the maps
        // package named below, so nothing opens when that app is not installed.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (null != mapIntent.resolveActivity(context.getPackageManager()))
        {
            context.startActivity(mapIntent);
        }
    }


    public static String resolveDisplayNamePart(String fullName, int part)
    {

        // Splits on commas without trimming, e.g. "Last,First" gives "Last" for part 0, "First"
        // for part 1 and null for part 2.
        String[] displayNameParts = fullName.split(",");

        return part < displayNameParts.length ? displayNameParts[part] : null;

    }

    public static Drawable resolvePreferenceDrawable(Context context, String iconIdPreference)
    {

        // The preference holds a Base64-encoded image; an empty value yields null, while
        // undecodable image bytes leave the drawable with a null bitmap because decodeByteArray
        // returns null.
        String icon = PersistenceLogicController.getString(context, iconIdPreference, "");
        Drawable avatar = null;
        if (!icon.isEmpty())
        {
            byte[] decodedString = Base64.decode(icon, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            avatar = new BitmapDrawable(context.getResources(), bitmap);
        }
        return avatar;
    }

    /**
     * get circle bitmap
     *
     * @param squareBitmap
     * @return circle bitmap
     */
    public static Bitmap getCircleBitmap(Bitmap squareBitmap)
    {
        // The source is cropped to its top-left square of the smaller side, e.g. a 300×200 bitmap
        // gives a 200×200 circle from its left 200 columns.
        int diameter = Math.min(squareBitmap.getWidth(), squareBitmap.getHeight());

        Bitmap outputBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, diameter, diameter);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The oval only serves as a mask: SRC_IN below keeps source pixels only where the oval was
        // drawn, so the paint colour never shows.
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squareBitmap, rect, rect, paint);
        // The input bitmap is recycled here, so callers must not use it after this call.
        squareBitmap.recycle();

        return outputBitmap;

    }

    /**
     * create colored circle bitmap
     *
     * @param width
     * @param height
     * @param color
     * @return circle bitmap
     */
    public static Bitmap createColoredCircleBitmap(int width, int height, int color)
    {
        // Draws an oval filling width×height in the given colour on a transparent bitmap; unequal
        // sides give an ellipse.
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(outputBitmap, rect, rect, paint);

        return outputBitmap;

    }


    /**
     * drawable from the mask icon of the entity meta data
     *
     * @param context   for resources
     * @param resId     name of the entity
     * @param imageSize width and height of the decoded icon
     * @return drawable or null
     */
    private static Drawable resolveEntityDrawable(Context context, String resId, int imageSize)
    {
        // The context must be a CursorMainActivity, since the metadata comes from the retained
        // fragment under tag "RETAINED_FRAGMENT_MAIN" in its fragment manager.
        FragmentManager fragmentManager = ((CursorMainActivity) context).getSupportFragmentManager();

        RetainedFragment retainFrag = (RetainedFragment) fragmentManager.findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        EntityMetaDataParcelable entityMetaData = EntityMetaDataLogicController.resolveEntityMetaData(retainFrag, resId);

        BitmapDrawable mDrawable = null;
        if (null != entityMetaData)
        {

            // Decodes the entity's mask icon to a square of imageSize; a missing entity or a
            // failed decode yields null.
            Bitmap icon = DrawableResolverHelper.decodeBitmap(entityMetaData.maskIcon, 200, imageSize, imageSize);

            if (null != icon)
            {
                mDrawable = new BitmapDrawable(context.getResources(), icon);
            }

        }
        return mDrawable;
    }

    /**
     * resolve drawable by entity icons or now entity icons [ic_entityname](entity overview icon)
     * e.g. [ic_contact] will resolve to R.drawable.ic_contact if exists
     *
     * @param context for resources
     * @param resId   name of the drawable file
     * @return drawable or null
     */
    public static Drawable resolveDrawable(Context context, String resId)
    {

        // Looks up "ic_" plus the lowercased name, e.g. "Contact" becomes ic_contact;
        // getIdentifier gives 0 when no such drawable exists, which triggers the entity-metadata
        // icon at 48 dp.
        int iconId = context.getResources().getIdentifier("ic_" + resId.toLowerCase(), "drawable", context.getPackageName());
        return 0 != iconId ? ContextCompat.getDrawable(context, iconId) : resolveEntityDrawable(context, resId, Utilities.dp2px(context, 48));
    }

    public static Bitmap getBitmap(Context context, int drawableId)
    {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        return getBitmap(drawable);

    }

    /**
     * Renders the drawable at its intrinsic size, so drawables reporting no intrinsic width or
     * height (-1) cannot be converted here because createBitmap rejects non-positive sizes.
     */
    public static Bitmap getBitmap(Drawable drawable)
    {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Same steps as getBitmap(Drawable): draws at intrinsic size onto a new ARGB_8888 bitmap.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable)
    {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap getImageAsBitmap(String byteArrayAsString)
    {
        // Invalid Base64 input throws IllegalArgumentException; valid Base64 that is no image
        // gives null.
        byte[] decodedString = Base64.decode(byteArrayAsString, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return decodedByte;
    }

    public static Drawable grayedDrawable(Drawable original)
    {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour to its grey level; alpha 155 of 255 then makes it about
        // 61% opaque.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        // mutate() detaches this drawable's state from others loaded from the same resource, so
        // they keep their colours; the returned drawable is the one passed in, now changed.
        Drawable grayedOut = original.mutate();
        grayedOut.setColorFilter(filter);
        grayedOut.setAlpha(155);

        return grayedOut;
    }

    public static void convertStatusMessageToValidVO(ValidVO validVO, StatusMessageParcelable statusMessage)
    {

        validVO.mValidationMessage = statusMessage.message;
        validVO.mValidationDetailMessage = statusMessage.detailMessage;
        // The severity text must equal an enum constant name exactly, otherwise valueOf throws
        // IllegalArgumentException; ERROR and INVALID share the error icon, WARN gets the warning
        // icon and every other status the info icon.
        switch (ValidVO.STATUS.valueOf(statusMessage.severity))
        {
            case ERROR:
            case INVALID:
                validVO.mValidationDrawableRes = R.drawable.ic_error;
                break;
            case WARN:
                validVO.mValidationDrawableRes = R.drawable.ic_warning;
                break;
            default:
                validVO.mValidationDrawableRes = R.drawable.ic_info;
                break;
        }

        validVO.status = ValidVO.STATUS.valueOf(statusMessage.severity);
        // Any status message, even an informational one, marks the field invalid and as a user
        // change.
        validVO.mIsValid = false;
        validVO.mIsUserChange = true;
    }

    public static String getTime(long timeStamp)
    {
        Date date = new Date(timeStamp);

        // Formats in the device's default time zone with a numeric offset such as +0100 appended
        // after the seconds.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

        return simpleDateFormat.format(date);
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit)
    {
        // Result is date1 minus date2, so it is negative when date1 is earlier; conversion
        // truncates, e.g. 90 minutes in HOURS gives 1.
        long diffInMillies = date1.getTime() - date2.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    public static long getCurrentTime()
    {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String md5(final byte[] content)
    {
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        messageDigest.update(content);
        // The signum 1 treats the digest as unsigned; toString(16) drops leading zero digits,
        // which the loop restores so the result is always 32 lowercase hex characters.
        String md5 = new BigInteger(1, messageDigest.digest()).toString(16);
        while (md5.length() < 32)
        {
            md5 = "0" + md5;
        }
        return md5;
    }

    public static String createDeviceName()
    {
        String deviceId = getSerialNumber();
        // An empty serial still yields the model followed by "_".
        return Build.MODEL + "_" + deviceId;
    }

    public static String getSerialNumber()
    {
        String serialNumber = null;

        try
        {
            // SystemProperties is reached by reflection; the keys are tried in order and the first
            // non-empty value wins, then Build.SERIAL and Build.ID serve as last fallbacks.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            serialNumber = (String) get.invoke(c, "gsm.sn1");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(c, "ril.serialnumber");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(c, "ro.serialno");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(c, "sys.serialnumber");
            if (serialNumber.equals(""))
                serialNumber = Build.SERIAL;
            if (serialNumber.equals(""))
                serialNumber = Build.ID;
        }
        catch (Exception e)
        {
            Log.e(Utilities.class.getName(), "Failed to get serial number");
            serialNumber = null;
        }

        return null == serialNumber ? "" : serialNumber;
    }

    public static String getLocale()
    {
        // Language and country joined by a dash, e.g. "de-DE"; a locale without country ends with
        // "-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    public static String readFile(File file, String encoding) throws IOException
    {
        // try-with-resources closes the reader even if reading fails.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding)))
        {
            return getStringFromBufferedReader(br);
        }
    }

    /**
     * Joins lines with "\n" while the reader reports ready, so line endings become "\n" and a
     * trailing newline is dropped, e.g. "a\r\nb\n" gives "a\nb".
     */
    private static String getStringFromBufferedReader(BufferedReader br) throws IOException
    {
        StringBuffer content = new StringBuffer();
        while (br.ready())
        {
            if (!(content.length() <= 0))
            {
                content.append("\n");
            }
            content = content.append(br.readLine());
        }

        br.close();
        return content.toString();
    }

    /**
     * Recursively delete the file or directory with all its content.
     */
    public static void deleteRecursive(File fileOrDirectory)
    {

        // Children are deleted first because a directory can only be removed once empty; listFiles
        // returns null on an I/O error, which leaves the children in place, and failed deletions
        // are not reported.
        if (fileOrDirectory.isDirectory())
        {
            File[] children = fileOrDirectory.listFiles();
            if (null != children)
            {
                for (File child : children)
                {
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    public static boolean isBiometricAuthenticationAvailable(Context context)
    {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True as soon as the device has a secure lock screen (PIN, pattern or password), even
        // without biometrics enrolled; otherwise the biometric controller decides.
        return keyguardManager.isKeyguardSecure() || LoginBiometricLogicController.canAuthenticate(context);
    }

    /**
     * Returns a negative, zero or positive value as the first date is before, equal to or after
     * the second, and null when either string does not parse with the pattern.
     */
    public static Integer compareDates(String pattern, String thisDateString, String otherDateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            Date thisDate = dateFormat.parse(thisDateString);
            Date otherDate = dateFormat.parse(otherDateString);

            if (thisDate != null && otherDate != null) {
                return thisDate.compareTo(otherDate);
            }
        } catch (ParseException e) {
            // unparsable dates give null
        }
        return null;
    }
}
