package com.fensaro.rotate.rotate.location;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

/**
 * The "my car" view of the main screen. From its construction, and after each start(), it wants
 * the view shown when the phone has a last known location (and location permission); dismiss()
 * stops showing it until the next start(). navigate() opens a map at that location.
 */
public class LocationHelper {

    private final Activity activity;
    private Location location;
    private boolean showLocationView = false;

    public LocationHelper(Activity activity) {
        this.activity = activity;
        start();
    }

    /**
     * Reads the newest last known location of any provider.
     */
    public void start() {
        location = null;
        if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : manager.getAllProviders()) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (location == null || last.getTime() > location.getTime()))
                        location = last;
                }
            }
        }
        showLocationView = location != null;
    }

    public void dismiss() {
        showLocationView = false;
    }

    public boolean isShowLocationView() {
        return showLocationView;
    }

    /**
     * Opens a map at the last known location. Nothing happens without a location or a map app.
     */
    public void navigate() {
        if (location == null)
            return;
        String point = location.getLatitude() + "," + location.getLongitude();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
