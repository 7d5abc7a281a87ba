/*
 * Finds a location provider on a background thread and keeps the latest location in a static field
 * for getLocationText. run first tries a coarse-accuracy provider, then a fine-accuracy one only
 * when no provider was found and fine permission is granted. It stores the last known location at
 * once and then registers for updates. Updates are delivered on the main looper and overwrite the
 * same static field.
 */
package com.zalnolix.widget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class LocationThread extends Thread {
  Context context;

  LocationThread(Context context) {
    this.context = context;
  }

  public void run() {
    String provider = null;
    LocationManager locationManager = null;
    Criteria criteria;
    if (this.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
      criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_COARSE);
      criteria.setAltitudeRequired(false);
      criteria.setBearingRequired(false);
      criteria.setCostAllowed(true);
      // Passing true returns only a provider that is currently enabled, or null.
      provider = locationManager.getBestProvider(criteria, true);
    }
    if ((provider == null) && (this.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
      locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
      criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setAltitudeRequired(false);
      criteria.setBearingRequired(false);
      criteria.setCostAllowed(true);
      provider = locationManager.getBestProvider(criteria, true);
    }
    if (provider != null) {
      setLastLocation(locationManager.getLastKnownLocation(provider));
      // Updates arrive at most every 900000 ms (15 minutes) and after at least 700 metres of
      // movement; the main looper is used because this thread has none.
      locationManager.requestLocationUpdates(provider, 900000L, 700.0F, new LocationUpdateListener(), this.context.getMainLooper());
    }
  }

  static String getLocationText()
  {
    // Returns "" until a location is known, otherwise "latitude,longitude", e.g. "31.2,121.5".
    String text = "";
    if (lastLocation != null)
      text = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
    return text;
  }

  static void setLastLocation(Location location)
  {
    lastLocation = location;
  }

  /**
   * Written both by run and by the listener on the main looper; every caller reads this one value.
   */
  private static Location lastLocation = null;

  final class LocationUpdateListener
    implements LocationListener
  {
    LocationUpdateListener()
    {
    }

    public void onLocationChanged(Location location)
    {
      LocationThread.setLastLocation(location);
    }

    public void onProviderDisabled(String provider)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  }
}
