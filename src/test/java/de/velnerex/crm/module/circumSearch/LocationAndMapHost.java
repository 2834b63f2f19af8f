package de.velnerex.crm.module.circumSearch;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hosts of the map search on a device with Google Play services: the fused location provider
 * (it hands out the device's location) and the map renderer (it draws what the app adds). Neither
 * is rebuilt; they record what the app asks and answer as the host would.
 */
public final class LocationAndMapHost {

    /** The device's current location, handed out as the last known one. */
    static Location sLocation;
    /** The app's registered location updates, or null. */
    static LocationCallback sUpdates;
    /** What the app has drawn on the map since it was last cleared. */
    static final List<MarkerOptions> MARKERS = new ArrayList<>();
    static final List<CircleOptions> CIRCLES = new ArrayList<>();

    private static final Object ICON = new Object();

    private LocationAndMapHost() {
    }

    static Location location(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** The device moves: the provider reports the new location to the registered updates. */
    static void moveTo(Location location) {
        sLocation = location;
        sUpdates.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /** The map the renderer hands to the app once it is ready. */
    static GoogleMap map() {
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class, null));
        BitmapDescriptorFactory.zza(stub(com.google.android.gms.internal.maps.zze.class, null));
        return new GoogleMap(stub(IGoogleMapDelegate.class, new Object[1]));
    }

    /**
     * A renderer object: records markers and circles, keeps a marker's tag, and answers other calls
     * with empty values (further renderer objects for interfaces, wrapped placeholders for handles).
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object[] tag) {
        return (T) Proxy.newProxyInstance(LocationAndMapHost.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
                MARKERS.add((MarkerOptions) args[0]);
            } else if (args != null && args.length == 1 && args[0] instanceof CircleOptions) {
                CIRCLES.add((CircleOptions) args[0]);
            } else if (method.getName().equals("clear") && type == IGoogleMapDelegate.class) {
                MARKERS.clear();
                CIRCLES.clear();
            } else if (tag != null && args != null && args.length == 1 && args[0] instanceof IObjectWrapper
                    && ObjectWrapper.unwrap((IObjectWrapper) args[0]) != ICON) {
                tag[0] = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
            }
            if (result == IObjectWrapper.class) {
                return ObjectWrapper.wrap(tag != null && (args == null || args.length == 0) ? tag[0] : ICON);
            }
            if (result.isInterface()) {
                return stub(result, new Object[1]);
            }
            if (result == boolean.class) {
                return false;
            }
            if (result.isPrimitive() && result != void.class) {
                return result == float.class ? (Object) 0f : result == double.class ? (Object) 0d
                        : result == long.class ? (Object) 0L : (Object) 0;
            }
            return null;
        });
    }

    /** Google Play services are installed and up to date. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The fused location provider and the location settings of the device (location on). */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(LocationAndMapHost.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getLastLocation")) {
                            return Tasks.forResult(sLocation);
                        }
                        if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                            sUpdates = (LocationCallback) args[1];
                        } else if (method.getName().equals("removeLocationUpdates") && args[0] == sUpdates) {
                            sUpdates = null;
                        }
                        return Tasks.forResult(null);
                    });
        }

        @Implementation
        public static SettingsClient getSettingsClient(Activity activity) {
            return (SettingsClient) Proxy.newProxyInstance(LocationAndMapHost.class.getClassLoader(),
                    new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> Tasks.forResult(null));
        }
    }
}
