/*
 * Produces a "log=<longitude>,lat=<latitude>" string from the last known location. It first tries
 * the best enabled provider that is coarse, low-power and free, then each provider in turn. It
 * returns null when none has a fix or when anything throws.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationUtil {
    private static String getLocation(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // With enabledOnly set to true, getBestProvider can return null, which the helper
            // treats as no result.
            String provider = locationManager.getBestProvider(criteria, true);
            String result = getLocation(locationManager, provider);
            if (result != null) {
                return result;
            }
            // The fallback scans all providers, including disabled ones, and returns the first one
            // with a cached fix, so the best provider may be tried twice.
            List<String> allProviders = locationManager.getAllProviders();
            if (allProviders == null) {
                return null;
            }
            for (int i = 0; i < allProviders.size(); i++) {
                result = getLocation(locationManager, allProviders.get(i));
                if (result != null) {
                    return result;
                }
            }
        } catch (Throwable e) {
        }
        // Reached when no provider had a fix, or after the catch above has swallowed any
        // Throwable, such as a SecurityException when location permission is missing.
        return null;
    }

    private static String getLocation(LocationManager locationManager, String provider) {
        if (provider == null) {
            return null;
        }
        // getLastKnownLocation returns a cached fix and does not request a new one, so the result
        // can be stale or absent.
        Location locationNew = locationManager.getLastKnownLocation(provider);
        if (locationNew == null) {
            return null;
        }
        double longitude = locationNew.getLongitude();
        double latitude = locationNew.getLatitude();

        // For example, longitude 37.6 and latitude 55.7 give "log=37.6,lat=55.7"; String.valueOf
        // on a double always uses a dot.
        return "log="+String.valueOf(longitude) +",lat="+String.valueOf(latitude);
    }
}
