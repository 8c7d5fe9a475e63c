/*
 * Obtains a single location fix through LocationManager, trying GPS first and using the network
 * provider only when GPS gave no last known location. The constructor records which providers are
 * enabled once, so later changes are not seen by isLocationAvailable or getLocation. getLocation
 * registers this object for updates and returns a last known location, which may be null. The
 * first update delivered to onLocationChanged then unregisters this listener from every provider.
 */
package com.eltator.sase.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

public class LocationTracker extends Service implements LocationListener {
  private final Context context;
  
  boolean gpsEnabled = false;
  
  boolean networkEnabled = false;
  
  boolean locationRequested = false;
  
  Location lastLocation;
  
  double latitude;
  
  double longitude;
  
  protected LocationManager locationManager;
  
  public LocationTracker(Context context) {
    this.context = context;
    // "location", "gps" and "network" are the platform's names for the location service and its
    // two providers.
    this.locationManager = (LocationManager)context.getSystemService("location");
    this.gpsEnabled = this.locationManager.isProviderEnabled("gps");
    this.networkEnabled = this.locationManager.isProviderEnabled("network");
  }
  
  public boolean isLocationAvailable() {
    return (this.gpsEnabled || this.networkEnabled);
  }
  
  public Location getLocation() {
    try {
      if (!this.gpsEnabled && !this.networkEnabled) {
        AppLogger.debug("LocationTracker", "GPS not enabled. No Network.");
      } else {
        this.locationRequested = true;
        if (this.gpsEnabled) {
          AppLogger.debug("LocationTracker", "GPS Enabled");
          if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != 0)
            AppLogger.debug("ACCESS_FINE_LOCATION", "granted"); 
          // Asks for updates at most every 60000 ms or 10 m of movement, delivered on the main
          // thread; without the permission this throws and the catch below returns the current
          // lastLocation.
          this.locationManager.requestLocationUpdates("gps", 60000L, 10.0F, this, Looper.getMainLooper());
          LocationManager locationManager = this.locationManager;
          if (locationManager != null) {
            // Null when the provider has never had a fix, which lets the network branch below run.
            this.lastLocation = locationManager.getLastKnownLocation("gps");
            if (this.lastLocation != null) {
              this.latitude = this.lastLocation.getLatitude();
              this.longitude = this.lastLocation.getLongitude();
              AppLogger.debug("GPS", "GPS Lat: " + this.latitude);
              AppLogger.debug("GPS", "GPS Long: " + this.longitude);
            } 
          } 
        } 
        if (this.networkEnabled) {
          AppLogger.debug("LocationTracker", "NetworkEnabled");
          // Fall back to the network provider only when GPS gave no fix
          if (this.lastLocation == null) {
            AppLogger.debug("GPS", "location: null");
            LocationManager locationManager = this.locationManager;
            locationManager.requestLocationUpdates("network", 60000L, 10.0F, this, Looper.getMainLooper());
            if (locationManager != null) {
              this.lastLocation = locationManager.getLastKnownLocation("network");
              if (this.lastLocation != null) {
                this.latitude = this.lastLocation.getLatitude();
                this.longitude = this.lastLocation.getLongitude();
                AppLogger.debug("Network", "Network Lat: " + this.latitude);
                AppLogger.debug("Network", "Network Long: " + this.longitude);
              } 
            } 
          } 
        } 
      } 
    } catch (Exception ex) {
      // Any exception is only logged, so getLocation itself never throws.
      AppLogger.debug("LocationTracker", "Exception " + ex.getMessage());
    } 
    // The field keeps its value between calls, so with both providers off an earlier fix is
    // returned again.
    return this.lastLocation;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Returns null, so clients cannot bind to this service.
    return null;
  }
  
  @Override
  public void onLocationChanged(Location location) {
    // Stops every update registered with this listener once any fix arrives; the new fix itself is
    // not stored.
    this.locationManager.removeUpdates(this);
  }
  
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}
  
  @Override
  public void onProviderEnabled(String provider) {}
  
  @Override
  public void onProviderDisabled(String provider) {}
}
