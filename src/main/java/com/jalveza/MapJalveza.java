/*
 * Shows resorts as markers on a Google map and draws a route from the device's location to a
 * chosen resort. onCreateView picks a portrait or landscape layout, then sets up the map, its
 * location listener and an info-window adapter. Each onResume recentres the camera and starts
 * DataLoading, which fetches resort data, reads the resorts from the local database and adds a
 * marker per resort name. A marker's window is built from markerInfos: its map button draws the
 * route at once or, with no fix yet, stores the station and waits for locationListener. Its
 * station button opens the resort's details, and the fragment forwards its lifecycle calls to the
 * MapView.
 */
package com.jalveza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalveza.map.MapWrapperLayout;
import com.jalveza.map.RouteDrawer;
import com.jalveza.map.StationItem;
import com.jalveza.utils.AppStatus;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MapJalveza extends JalvezaFragment {
	
	/**
	 * Keyed by resort name, which is also the marker title used for lookup in getInfoContents. Two
	 * resorts with the same name leave only the later StationItem, on the earlier one's marker.
	 */
	private HashMap<String, StationItem> markerInfos = new HashMap<String, StationItem>();
	private final static String GA_LOCAL_TAG = "Carte";
	
    /**
     * One map per resort with string values such as resort_id, name, snow_level, latitude,
     * longitude and weather_code; onPostExecute reads null as a failed load.
     */
    private ArrayList<HashMap<String, String>> resorts_list;
    /**
     * Set in onCreateView from the current orientation; when true the info window hides its
     * station button.
     */
    private boolean isOnLandscape;
    /**
     * Kept from onCreateView for locationListener, which frees the orientation through it on every
     * fix.
     */
    private Activity myActivity;
	
	private View root;
	private MapView mapView;
	private GoogleMap map;
	private DbHelper db_helper;
    private DataManager data_manager;
    /**
     * One drawer for the fragment's life, so drawPath can clear the previous line before drawing
     * the next route.
     */
    private RouteDrawer drawer = new RouteDrawer();
    /**
     * The station whose route waits for a location fix; set together with computePath and read by
     * locationListener.
     */
    private StationItem stationItemTemp;
    private ProgressDialog localisationDialog;
    private DataLoading data_loading;
	
	/**
	 * True from a map-button tap made with no known location until the next non-null fix, when
	 * locationListener draws the route and clears it, so such a tap draws at most one route.
	 */
	private boolean computePath = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myActivity = getActivity();
		// Frees an orientation that another screen, such as Offers with portrait, may have locked.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				
		// Check orientation
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("MapJalveza", "Is on Landscape");
			root = inflater.inflate(R.layout.map_jalveza_landscape, container, false);
			isOnLandscape = true;
			
		} else {
			Log.i("MapJalveza", "Is on Portrait");
			root = inflater.inflate(R.layout.map_jalveza, container, false);
			((TextView) root.findViewById(R.id.fragment_title)).setText( getString(R.string.menu_map) );
			isOnLandscape = false;
			
		}
		
		// Récupération de la map  
		MapsInitializer.initialize(this.getActivity());
		mapView = (MapView) root.findViewById(R.id.map);  
		final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout)root.findViewById(R.id.map_relative_layout);
		// The MapView gets onCreate with the saved state before its map is taken; the other
		// lifecycle calls are forwarded by the overrides further down.
		mapView.onCreate(savedInstanceState);
		
		map = mapView.getMap();
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(locationListener );
		// Passes 39 + 20 dp as pixels; at density 2.0 that is 59 × 2.0 + 0.5 = 118.5, truncated to
		// 118.
		mapWrapperLayout.init(map,  getPixelsFromDp(getActivity(), 39 + 20));
		
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame and asks getInfoContents for
                    // the body.
                    return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
            	
            	// Looked up by title, which DataLoading sets to the resort name that also keys
            	// markerInfos.
            	final StationItem item = markerInfos.get(marker.getTitle());
            	
            	View v = getActivity().getLayoutInflater().inflate(R.layout.map_overlay, null, false);
            	((ImageView)v.findViewById(R.id.meteoPic)).setImageResource(item.getWeatherId());
            	((TextView)v.findViewById(R.id.stationTitle)).setText(item.getStationName());
            	((TextView)v.findViewById(R.id.stationSnowLevel)).setText(item.getSnowLevel());
            	
            	((ImageButton)v.findViewById(R.id.btnMap)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// With a fix the route is drawn now; without one it is deferred to
    					// locationListener when a provider is on, otherwise the user is asked to
    					// turn location on.
    					if (map.getMyLocation()  != null)
    						drawPath(item, map.getMyLocation());
    					else {
    						if (checkGPSAvalaible()) {
    							computePath = true;
    							stationItemTemp = item;
    							// Stays up until locationListener receives a fix and dismisses it.
    							localisationDialog = new ProgressDialog(getActivity());
    							localisationDialog.setMessage(getActivity().getString(R.string.dialog_loading));
    					    	localisationDialog.setIndeterminate(true);
    					    	localisationDialog.show();
    						} else {
    							buildAlertMessageNoGps();
    						}
    					}
    				}
    			});
            	
            	((ImageButton)v.findViewById(R.id.btnStation)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    				
    					// Opens the resort's details with its id, this screen's analytics tag and
    					// no_slide set.
    					Bundle bundle = new Bundle();
    					bundle.putInt("resort_id", item.getResortId());
    					bundle.putString("ga_tag", GA_LOCAL_TAG);
    			        bundle.putBoolean("no_slide", true);
    					
    					ResortDetailsPager detail = new ResortDetailsPager();
    					detail.setArguments(bundle);
    					((DrawerActivity) getActivity()).nextFragment(MapJalveza.this, detail);
    				}
    			});
            	((ImageButton)v.findViewById(R.id.btnStation)).setVisibility(View.VISIBLE);
            	//Landscape handling:
            	if (isOnLandscape)
            		((ImageButton)v.findViewById(R.id.btnStation)).setVisibility(View.GONE);
            	
            	mapWrapperLayout.setMarkerWithInfoWindow(marker, v);
            	
            	return v;
            }
		});
		
		// Warns once at creation when neither provider is on; the map and markers still load.
		if (!checkGPSAvalaible()) {
        	buildAlertMessageNoGps();
		}
		
		return root;
	}
	
	private void drawPath(StationItem item, Location location) {
		drawer.clearLine();
		drawer.drawRoute(map, getActivity(), new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(item.getLattiude(), item.getLongitude()), RouteDrawer.LANGUAGE_FRENCH);
	}
	
	GoogleMap.OnMyLocationChangeListener locationListener = new GoogleMap.OnMyLocationChangeListener() {

		@Override
		public void onMyLocationChange(Location location) {
			myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// Needs both a fix and a pending request; the flag is cleared before the dialog goes,
			// so later fixes draw nothing.
			if (location != null && computePath) {
				drawPath(stationItemTemp, location);
				computePath = false;
				localisationDialog.dismiss();
			}
		}
	};
	
	private boolean checkGPSAvalaible() {
		final LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
	    // Either provider counts, so a device with only network location enabled passes.
	    if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
	        return true ;
	    }
	    
	    return false;
	}
	
	private void buildAlertMessageNoGps() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(android.R.string.dialog_alert_title);
	    builder.setMessage(R.string.map_active_gps);
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int id) {
	            dialog.dismiss();
	        }
	    });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	

	   @Override
	    public void onDestroy() {
	        super.onDestroy();

	        if (mapView != null)
	            mapView.onDestroy();
	    }

	    @Override
	    public void onLowMemory() {
	        super.onLowMemory();
	        
	        if (mapView != null)
	            mapView.onLowMemory();
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        
	        if (mapView != null)
	            mapView.onPause();
	        // The load started by onResume must not reach a fragment that is leaving; the next
	        // onResume starts it again.
	        data_loading.cancel(false);
	    }

	    @Override
	    public void onResume() {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	        super.onResume();

	        mapView.onResume();
	      
	        // Every resume recentres on this fixed point in hybrid view at zoom 8, so the user's
	        // earlier pan and zoom are not kept.
	        LatLng latLng = new LatLng(46.220702, 7.503662);
	        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
	        map.animateCamera(CameraUpdateFactory.zoomTo(8));
	        
	        // A fresh load per resume; onPause cancels it, and the put check in onPostExecute
	        // keeps repeated loads from adding duplicate markers.
	        data_loading = (DataLoading) new DataLoading().execute();
	    }

	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Lets the map keep its state across recreation, which mapView.onCreate receives back.
	        mapView.onSaveInstanceState(outState);
	    }
	    
	    public void onStart() {
	    	super.onStart();
	    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	    
	    @Override
		protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {}
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {}
	    
	    private class DataLoading extends AsyncTask<String, Float, Integer> {
			String language_code;
			JSONObject response;
			double latitude, longitude;
			double latitude_min, latitude_max, longitude_min, longitude_max;

			/**
			 * Cleared first so a failed fetch or JSON error leaves null for onPostExecute.
			 */
			protected void onPreExecute() {
				resorts_list = null;
			}

			@Override
			protected Integer doInBackground(String... params) {

				try {
					language_code = Language.get2LetterCode();

					data_manager = new DataManager(getActivity());
					// When JSON comes back, the resorts are read from the local database sorted by
					// name, not from the response; the helper is closed right after.
					response = data_manager.getJSONData("resorts_data", Jalveza.RESORTS_IS_DATA_LOADED, language_code, -1);
					if (response != null) {
						db_helper = new DbHelper(getActivity());
						resorts_list = db_helper.getResorts(language_code, "name asc", "");
						db_helper.close();
					}

				} catch (JSONException e) {
					// On a JSON error resorts_list stays null and onPostExecute shows the
					// connection alert.
					e.printStackTrace();
				}

				// The result is not read by onPostExecute.
				return 1;
			}

			protected void onPostExecute(Integer bytes) {
				if (resorts_list == null) {
					AppStatus.getInstance(getActivity()).showAlertDialog();

				} else {
					
					// The bound to focus all target
					latitude_min = 90.0;
					latitude_max = -90.0;
					longitude_min = 180.0;
					longitude_max = 180.0;

					for (int i = 0; i < resorts_list.size(); i++) {
						// Ids and coordinates are parsed from strings on the UI thread; a
						// non-numeric value throws NumberFormatException here.
						int resort_id = Integer.parseInt(resorts_list.get(i)
								.get("resort_id"));
						String resort_name = resorts_list.get(i).get("name");
						String snow_level = resorts_list.get(i).get("snow_level");
						latitude = Double.parseDouble(resorts_list.get(i).get(
								"latitude"));
						longitude = Double.parseDouble(resorts_list.get(i).get(
								"longitude"));

						if (latitude_min > latitude) {
							latitude_min = latitude;
						}

						if (latitude_max < latitude) {
							latitude_max = latitude;
						}

						if (longitude_min > longitude) {
							longitude_min = longitude;
						}

						if (longitude_max < longitude) {
							longitude_max = longitude;
						}

						// Marker for each station
						String weather_code = resorts_list.get(i).get("weather_code");
						// A code absent from the mapping gives -1 as the image resource.
						boolean is_weather_code_ok = Jalveza.weather_mapping.containsKey(weather_code);
						int weather_resource_code = -1;
						if (is_weather_code_ok) {
							weather_resource_code = Jalveza.weather_mapping.get(weather_code); 
						}
						
						StationItem station = new StationItem(resort_name, snow_level, resort_id, latitude, longitude, weather_resource_code);
						// Each later load, one per resume, refreshes the station of a marker already on
						// the map and adds only the markers not yet there.
						if (markerInfos.put(resort_name, station) == null)
							map.addMarker(new MarkerOptions()
				                .position(new LatLng(latitude, longitude))
				                .title(resort_name));
					}
				}
			}

		}
	    
	    
	    public static int getPixelsFromDp(Context context, float dp) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dp * scale + 0.5f) ;
	    }
}
