/*
 * The test drives one start of the app. It brings up the local server, marks the device online,
 * stores the server address in the default shared preferences, then builds the launcher activity
 * and runs the main looper's pending work. The network state and the preferences are set before
 * the activity is built, so it starts with them. The view texts are printed first and the window
 * is rendered last, so a failed drawing still leaves the printed texts.
 */
package de.velnerex.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import crmserver.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (the host's part only): starts the CRM server stand-in, points the
 * app at it through its own settings, launches the manifest's launcher activity under Robolectric
 * (the manifest's application class first), prints the texts of the screen's views and writes a
 * PNG of the window to target/start/login.png.
 * <p>
 * {@code mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Passes unless a step throws; only errors while drawing the window are caught.
     */
    @Test
    public void start() throws Exception {
        // Returns the port that is used both in the preference and in the printed address.
        int port = CrmServer.startForApp();
        Application app = RuntimeEnvironment.getApplication();

        // The device is online over Wi-Fi.
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        // Robolectric shadows mark the active network as Wi-Fi with internet capability, which the
        // plain ConnectivityManager can't be told.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), wifi);

        // The connection settings, as GlobalSettingsActivity writes them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverName", "localhost")
                .putString("serverPortRange", String.valueOf(port))
                .commit();

        // The class name comes from the manifest's launcher intent. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // posted to the main looper, so the views it sets up are printed.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("CRM server stand-in: https://localhost:" + port + "/rest/api/private/");
        System.out.println("Application " + app.getClass().getName() + ", activity " + launcherClass.getName());
        View window = activity.getWindow().getDecorView();
        printTexts(window, "  ");

        // Relative to the basedir system property when it is set, else to the working directory.
        File png = new File(System.getProperty("basedir", "."), "target/start/login.png");
        try {
            // A window of width or height zero makes createBitmap throw IllegalArgumentException,
            // which the catch below reports.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + png.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No PNG: Robolectric can't draw here (" + e + ")");
        }
    }

    /** Prints each shown text view: its id, its text (or hint) and, for switches, its state. */
    private static void printTexts(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "-";
            // An empty field with the hint Password prints as (Password); with neither text nor
            // hint nothing follows the colon.
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "(" + textView.getHint() + ")" : "";
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + text + state);
        }
        // Children print with the same indent, so the output is a flat list.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
