/*
 * Location helpers: they open the location settings when the GPS provider is off, fetch the device
 * position into a FieldMarkLocationView, and format coordinate values. getCurrentLocation returns
 * quietly without fine-location permission. Otherwise it shows a progress indicator keyed by the
 * fragment tag and requests live updates when the first last-location task has not already
 * succeeded. It also passes any cached last location to the view and hides the indicator once that
 * lookup completes.
 */
package de.velnerex.crm.module.circumSearch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.entity.field.FieldMarkLocationView;
import de.velnerex.crm.module.view.ProgressIndicatorObserver;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LocationUtilities {

    public static final int PERMISSION_ACCESS_FINE_LOCATION = 12;

    /**
     * Only the GPS provider is checked, so a device with network location alone is still sent to
     * the settings screen.
     */
    public static void checkGps(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * The lint warning is suppressed because the fine-location permission is checked explicitly
     * before any location call.
     */
    @SuppressLint("MissingPermission")
    public static void getCurrentLocation(final Activity activity, final FieldMarkLocationView view, final String fragmentTag) {
        if (activity != null) {
            if (activity.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);
            ProgressIndicatorObserver.getInstance().showProgressIndicator(true, fragmentTag);
            Task<Location> task = locationClient.getLastLocation();
            // isSuccessful is false while the task is still pending as well as on failure, so a
            // fresh task usually leads to the update request.
            if(!task.isSuccessful()) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Asks for high-accuracy fixes every 5000 ms. The callback unregisters itself
                // after the first result, so only one fix is delivered.
                locationRequest.setInterval(5000);

                locationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }

                        Location location = locationResult.getLastLocation();
                        view.updateValue(location.getLatitude(), location.getLongitude(), location.getAltitude());
                        locationClient.removeLocationUpdates(this);
                    }
                }, Looper.getMainLooper());
            }

            // A separate lookup that passes any cached location to the view. Together with the
            // update callback, the view may be updated twice, first from the cache and then from a
            // fresh fix.
            locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        view.updateValue(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    }
                }
            });
            locationClient.getLastLocation().addOnCompleteListener(activity, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // Hides the indicator when the cached lookup finishes, whether it succeeded or
                    // not, without waiting for the live update.
                    ProgressIndicatorObserver.getInstance().showProgressIndicator(false, fragmentTag);
                }
            });
        }
    }

    // formats a Double with the attribute's display digits, other values give null
    public static String formatCoordinate(String attributeName, Object value) {
        if (value instanceof Double) {
            NumberFormat n = DecimalFormat.getInstance(Locale.US);
            // The attribute's displayDigits caps the fraction digits, and Locale.US fixes '.' as
            // the decimal separator. For example, 4 digits turn 52.520008 into "52.52".
            n.setMaximumFractionDigits(AttributeMetaDataLogicController.resolveAttributeMetaData(attributeName).displayDigits);
            return n.format(value);
        }
        return null;
    }
}
