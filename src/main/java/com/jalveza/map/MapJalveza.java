package com.jalveza.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalveza.R;
import com.jalveza.Jalveza;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows resorts as markers around the Jalveza and can draw a route from the user's
 * position to a chosen station.
 */
public class MapJalveza extends JalvezaFragment  {

    private static final String GA_LOCAL_TAG = "Carte";

    /**
     * Keyed by resort name, which is also the marker title. The info window finds its station by
     * that title.
     */
    private HashMap<String, StationItem> markerInfos = new HashMap<String, StationItem>();
    /**
     * Destination for the next route. It is read when a location fix arrives.
     */
    private StationItem	stationItemTemp;

    private RouteDrawer drawer = new RouteDrawer();

    private ArrayList<HashMap<String, String>> resorts_list;  

    private DbHelper	db_helper;
    private DataManager data_manager;
    private DataLoading data_loading;

    private MapView mapView;
    private GoogleMap map;
    private	View root;
    /**
     * While true, the next location fix draws a route. The listener then clears it, so each
     * request draws only once.
     */
    private boolean computePath = false;
    private ProgressDialog localisationDialog;
    
    GoogleMap.OnMyLocationChangeListener locationListener = new GoogleMap.OnMyLocationChangeListener() {		
		@Override
		public void onMyLocationChange(Location location) {
			// Fixes are ignored while no route is pending. localisationDialog must be set whenever
			// computePath is true, because it is dismissed here.
			if( location != null && computePath){
				// draw the route
				drawPath(stationItemTemp, location);   
				
				computePath = false;
				localisationDialog.dismiss();
			}
		}
	}; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.map_jalveza, container, false);
		
	    // Gets the MapView from the XML layout and creates it
		MapsInitializer.initialize(getActivity());
		mapView = (MapView) root.findViewById(R.id.map);

		// our very own map_relative_layout layout
		final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout)root.findViewById(R.id.map_relative_layout);
			
		// The MapView needs its own onCreate before getMap. Afterwards it receives every lifecycle
		// call forwarded below.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(locationListener);
				
		// make the marker above the Info Tab
		mapWrapperLayout.init(map, getPixelsFromDp(getActivity(), 59));
		map.setInfoWindowAdapter ( new GoogleMap.InfoWindowAdapter() {  
			
            // Use default InfoWindow frame  
            @Override  
            public View getInfoWindow(Marker marker) {  
                return null;  
            }  
  
            // Defines the contents of the InfoWindow   
            @Override  
            public View getInfoContents(Marker marker) {  
            	// Every marker title must be a key of markerInfos. DataLoading ensures this by
            	// using the resort name for both.
            	StationItem item = markerInfos.get(marker.getTitle());
            	
                // Getting view from the layout file map_overlay  
                View v = getActivity().getLayoutInflater().inflate(R.layout.map_overlay, null, false);  
                ((TextView)v.findViewById(R.id.stationTitle)).setText(item.getStationName());
                
                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mapWrapperLayout.setMarkerWithInfoWindow(marker, v);
  
                // Returning the view containing InfoWindow contents
                return v;  
  
            }  
        });  
		
		// Check that a location provider is enabled
		 if (! checkGPSAvalaible()){
			// This only warns the user. The map still works, but no route can start without a fix.
			buildAlertMessageNoGps();
		}


		return root;
	}
	
	/**
	 * The previous line is removed first so only one route is shown. The route runs from the fix
	 * to the station, with French directions.
	 */
	private void drawPath(StationItem item, Location location){		
		// clear prev path
		drawer.clearLine();
		
		// draw the route
		drawer.drawRoute(map, getActivity(), new LatLng( location.getLatitude(), location.getLongitude() ), new LatLng( item.getLattiude(), item.getLongitude()), RouteDrawer.LANGUAGE_FRENCH);    
	}
	
	private boolean checkGPSAvalaible (){
		LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
		
		// Either provider is enough. Only when both are off does the warning appear.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
				|| manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
	
	}
	
	 private void buildAlertMessageNoGps() {
		    
		    final AlertDialog.Builder builder = new AlertDialog.Builder(  getActivity() );
		    builder.setTitle(android.R.string.dialog_alert_title );
		    builder.setMessage(R.string.map_active_gps)
		           .setPositiveButton(android.R.string.ok , new DialogInterface.OnClickListener() {           
		         @Override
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
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// The load started by onResume must not reach a fragment that is leaving; the next
		// onResume starts it again.
		data_loading.cancel(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first. Each return recentres the map, zooms to 8 and
		// starts another marker load.
		mapView.onResume();
		
		// On Jalveza
        final LatLng  latLng = new LatLng(46.220702, 7.503662); 
        
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
        // Jumps straight to the centre. The zoom then animates from there.
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        map.animateCamera(CameraUpdateFactory.zoomTo(8));
        // load markers
        data_loading = (DataLoading) new DataLoading().execute(); 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

    
    private class DataLoading extends AsyncTask<String, Float, Integer>{
    	
        @Override
        protected void onPreExecute(){
                // Cleared first, so if loading fails or finds no data, onPostExecute adds no
                // markers.
                resorts_list = null;
        }

        @Override
        protected void onPostExecute(Integer bytes) {
            Log.i("Map","onPostExecute");

            // Runs on the UI thread, which is why markers are added here and not in
            // doInBackground.
            if (resorts_list != null) {
                double latitude_min = 90;
                double latitude_max = -90;
                double longitude_min = 180;
                double longitude_max= 180;
                
                for (int i = 0; i < resorts_list.size(); ++i) {
                    // Each row must hold numeric "resort_id", "latitude" and "longitude".
                    // Otherwise parsing throws and stops the loop.
                    int    resort_id   = Integer.parseInt(resorts_list.get(i).get("resort_id"));
                    String resort_name = resorts_list.get(i).get("name");
                    String snow_level  = resorts_list.get(i).get("snow_level");

                    double latitude    = Double.parseDouble(resorts_list.get(i).get("latitude"));
                    double longitude   = Double.parseDouble(resorts_list.get(i).get("longitude"));
                    
                    if(latitude_min > latitude)
                    	latitude_min = latitude;
                    if(latitude_max < latitude)
                    	latitude_max = latitude;
                    if(longitude_min > longitude)
                    	longitude_min= longitude;
                    if(longitude_max < longitude)
                    	longitude_max= longitude;
                    
                    // Create the good station Item
                    StationItem station = new StationItem(resort_name, snow_level, resort_id, latitude, longitude, 0);
                    
                    // A later resort with the same name replaces the earlier entry, on the earlier
                    // one's marker. Each later load, one per resume, so refreshes the station of a
                    // marker already on the map and adds only the markers not yet there.
                    if (markerInfos.put(resort_name, station) == null)
                    	map.addMarker( 
                    		             new MarkerOptions()
                                          .position(new LatLng(latitude, longitude))
                                          .title(resort_name));
                }
            } else {
                // The load failed or found no data: the user is told, as on the other screens.
                AppStatus.getInstance(getActivity()).showAlertDialog();
            }
        }

        
        @Override
        protected Integer doInBackground(String... params) {
            String language_code;
            try {
            	language_code = Language.get2LetterCode();
           
                    data_manager = new DataManager(getActivity());

                    // Load the resorts data
                    JSONObject data_json = data_manager.getJSONData("resorts_data", Jalveza.RESORTS_IS_DATA_LOADED, language_code, -1);

                    // Rows are read from the local database only when the resort data call returns
                    // non-null.
                    if(data_json!= null){
	                    // Get the lists from local storage
	                    db_helper = new DbHelper(getActivity());
	
	            		// Sorted by name, ascending.
	            		resorts_list = db_helper.getResorts(language_code, "name asc", "");
	
	                    db_helper.close();
                    }
               
        	
            } catch (JSONException e) {
                    e.printStackTrace();
            }
            return 1;
        }
    }

    @Override
    protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {
        
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 59 dp at density 1.5 gives
     * (int)(88.5 + 0.5) = 89.
     */
    public static int getPixelsFromDp(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }
}
