/*
 * Process-wide location tracker that picks a provider through a Criteria requiring speed and
 * subscribes for updates. It keeps the latest fix more accurate than 300 meters for
 * getActualLocation and distanceToActualPosition. The preferred provider is the best one whether
 * enabled or not; while it is disabled, the best enabled provider is used, and the provider
 * callbacks switch between them at runtime. On Android 6.0 and later, each method that touches the
 * LocationManager first needs fine or coarse location permission and silently returns without
 * either.
 */
package com.jalveza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

public class LocationListener implements android.location.LocationListener {

    /**
     * 600,000 ms, the minimum time between updates passed to requestLocationUpdates; MIN_DISTANCE
     * is the minimum move in meters.
     */
    private static long TEN_MINUTES = 1000*60*10;
    private static int MIN_DISTANCE = 300;
    /**
     * Fixes whose accuracy radius is 300 meters or more are ignored.
     */
    private static int MAX_ACCURACY = 300;
    private Criteria criteria;
    private Location actualLocation;
    private String bestProvider;
    private String actualProvider;
    private LocationManager locationManager;
    private boolean started;
    private static LocationListener instance;
    private Context ctx = null;

    private LocationListener(Context context) {
        ctx = context;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ctx.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ctx.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // Returning here leaves locationManager, criteria and both providers null and no
                // last known location; start repeats the setup once permission exists.
                return;
            }
        }
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.criteria = new Criteria();
        this.criteria.setSpeedRequired(true);
        this.started = false;
        // With false, disabled providers count too, so bestProvider is the preferred one even when
        // switched off; the lookup with true considers only enabled ones and may return null.
        bestProvider = locationManager.getBestProvider(criteria, false);
        actualProvider = locationManager.isProviderEnabled(bestProvider) ? bestProvider : locationManager
                .getBestProvider(criteria, true);
        if(actualProvider != null)
            this.actualLocation = locationManager.getLastKnownLocation(actualProvider);

    }

    /**
     * Only the first context's application context is kept; contexts passed on later calls are
     * ignored.
     */
    public static LocationListener getInstance(Context context){
        if(instance == null){
            instance = new LocationListener(context.getApplicationContext());
        }
        return instance;
    }

    public void start(){
        // Keeps repeated calls from subscribing twice; started is set only when a provider was
        // found.
        if(!started){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ctx.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ctx.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    return;
                }
            }
            // Rebuilds the manager, criteria and providers because the constructor may have
            // returned early without permission.
            this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            this.criteria = new Criteria();
            this.criteria.setSpeedRequired(true);
            bestProvider = locationManager.getBestProvider(criteria, false);
            actualProvider = locationManager.isProviderEnabled(bestProvider) ? bestProvider : locationManager
                    .getBestProvider(criteria, true);
            actualProvider = locationManager.isProviderEnabled(bestProvider) ? bestProvider : locationManager
                    .getBestProvider(criteria, true);
            if (actualProvider != null) {
                locationManager.requestLocationUpdates(actualProvider, TEN_MINUTES, MIN_DISTANCE, this);
                started = true;
            }

        }
    }

    public void stop(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ctx.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ctx.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }
        // Null when setup never ran, in which case there is nothing to unsubscribe.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public Location getActualLocation() {
        return actualLocation;
    }

    private void setActualLocation(Location actualLocation) {
        this.actualLocation = actualLocation;
    }

    public float distanceToActualPosition(double lat, double lon){
        Location loc = new Location(actualProvider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);

        // Distance is in meters; 0 is returned when no fix is known, the same value as being at
        // the target.
        return actualLocation != null ? actualLocation.distanceTo(loc) : 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        // only keep sufficiently accurate fixes
        if(location.getAccuracy() < MAX_ACCURACY){
            this.setActualLocation(location);
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing
    }

    @Override
    public void onProviderEnabled(String provider) {
        // matches treats bestProvider as a regular expression; plain provider names compare like
        // equality.
        if(provider.matches(bestProvider)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ctx.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ctx.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    return;
                }
            }
            this.locationManager.removeUpdates(this);
            actualProvider = bestProvider;
            this.locationManager.requestLocationUpdates(bestProvider, TEN_MINUTES,MIN_DISTANCE, this);
            this.started = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // remove subscription and retry
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ctx.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ctx.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }
        // Runs for any disabled provider, not only the one in use. It resubscribes to the
        // preferred provider if enabled, otherwise to the best enabled one, and leaves started
        // false when none is left.
        this.locationManager.removeUpdates(this);
        this.started = false;
        actualProvider = locationManager.isProviderEnabled(bestProvider) ? bestProvider : locationManager
                .getBestProvider(criteria, true);
        if (actualProvider != null) {
            locationManager.requestLocationUpdates(actualProvider, TEN_MINUTES,MIN_DISTANCE, this);
            this.started = true;
        }
    }

    public boolean isStarted() {
        return started;
    }
}
