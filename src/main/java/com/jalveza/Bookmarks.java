package com.jalveza;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmarks extends JalvezaFragment
{
	final static String LOG_TAG = "Bookmarks";

	// Classes
	DataManager data_manager;
	DbHelper db_helper;
	CustomSimpleAdapter list_adapter;
	Tracker tracker;

	// Widgets
	ListView list_view;

	// Divers
	ProgressDialog progress_dialog;
	DataLoading data_loading;
	String language_code = "";
	ArrayList<HashMap<String, String>> resorts_list;

	/*
	 *******************************************************************************
	 * 									METHODES
	 *******************************************************************************
	 */
	
	@Override
	protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container)
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Fixe l'orientation du téléphone

		View v = inflater.inflate(R.layout.bookmarks, container, false);

		tracker = GoogleAnalytics.getInstance( this.getActivity() ).getTracker( "UA-XXXXXXXX-X" );
		tracker.set( "&cd", getString(R.string.menu_bookmarks));
		tracker.send(MapBuilder.createAppView().build());


		((TextView) v.findViewById(R.id.fragment_title)).setText(getString(R.string.menu_bookmarks));

		data_loading = (DataLoading) new DataLoading().execute();

		return v;
	}

	/**
	 * Reloads every time the fragment becomes visible again, so bookmarks changed in other screens
	 * appear here.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if(!hidden)
		{
			data_loading = (DataLoading) new DataLoading().execute();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The dialog is created in onPreExecute, which runs inside execute() during onCreateView,
		// so it exists here.
		progress_dialog.dismiss();
		// A reload started when the fragment was shown again must not reach a fragment that is gone.
		data_loading.cancel(false);
	}
	
	@Override
	public void onDrawerClose()
	{
		super.onDrawerClose();
		
		
	}

	/**
	 * Binds the text fields through SimpleAdapter, then sets the weather and webcam icons and
	 * their click handlers for each row.
	 */
	public class CustomSimpleAdapter extends SimpleAdapter
	{

		public CustomSimpleAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);

			// The root of R.layout.resorts_row must have ImageViews at child indexes 4 and 5.
			// Reordering that layout breaks these casts.
			ImageView webcam_image_view = (ImageView) ((ViewGroup) v).getChildAt( 4 );
			ImageView weather_image_view = (ImageView) ((ViewGroup) v).getChildAt( 5 );
			
			// resorts_list is replaced only in onPostExecute, together with this adapter, so a reload
			// keeps the rows counted here. It is null only before a first list is read.
			if( resorts_list == null )
			{
				db_helper = new DbHelper( getActivity() );
				resorts_list = db_helper.getBookmarkedResorts( language_code );
				db_helper.close();
			}

			Log.i("BookMarks", "Position : " + position );
			Log.i("BookMarks", "ResortListe : " + resorts_list.size() );
			
			//Ajout la méteo sur la vue (en fonction du code spécifique)
			String weather_code = resorts_list.get(position).get("weather_code");
			// Views are recycled through convertView. An unknown code therefore gets a transparent
			// background, so a row never keeps the previous row's icon.
			boolean is_weather_code_ok = Jalveza.weather_mapping.containsKey(weather_code);
			if( is_weather_code_ok )
			{
				weather_image_view.setBackgroundResource( Jalveza.weather_mapping.get(weather_code) );
			}
			else
			{
				weather_image_view.setBackgroundResource( android.R.color.transparent );
			}
			
			// Final so that the click listener created below can capture it. The stored id must be
			// a numeric string.
			final int resort_id = Integer.parseInt( resorts_list.get(position).get("resort_id") );
			weather_image_view.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("Resort", "Click on meteo ... ");
					
					// Mets les paramètre à donner à la vue suivante
					Bundle bundle = new Bundle();
					bundle.putString("sorting_criteria", "");
					bundle.putInt("resort_id",resort_id);
					bundle.putBoolean("openMeteo", true);

					// Créé la nouvelle vue et lui donnes les paramètre
					ResortDetailsPager detail = new ResortDetailsPager();
					detail.setArguments(bundle);

					// Ouvre la nouvelle vue
					((DrawerActivity) getActivity()).nextFragment(Bookmarks.this,detail);
				}
			});
			
			
			
			//Ajoute la caméra sur la vue (d'une weabcam est fournie pour la station)
			final String webcam = resorts_list.get(position).get("webcam");
			// matches("") is true only for the empty string, which means the resort has no webcam.
			// The value must be non-null.
			if( !webcam.matches("") )
			{
				webcam_image_view.setBackgroundResource( R.drawable.resorts_webcam );
				
				webcam_image_view.setOnClickListener( new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String webcam_name = "Webcam";
						String webcam_url = webcam;

						Intent intent = new Intent( getActivity(),WebPageActivity.class );
						intent.putExtra("title-web", webcam_name);
						intent.putExtra("url-web", webcam_url);
						startActivity(intent);
					}
				});
			}
			else
			{
				// Clears any webcam icon and click handler left over from a recycled row.
				webcam_image_view.setBackgroundResource( android.R.color.transparent );
				webcam_image_view.setOnClickListener( null );
				webcam_image_view.setClickable( false );
			}
			
			return v;
		}

	}

	class ListMapComparator implements Comparator<Object>
	{
	    public int compare(Object obj1,Object obj2) 
	    {
	        @SuppressWarnings("unchecked")
			Map<String, String> map1 = (Map<String, String>) obj1;
	        
	        @SuppressWarnings("unchecked")
			Map<String, String> map2 = (Map<String, String>) obj2;

	        return map1.get("name").compareTo(map2.get("name"));
	    }
	}

	/*
	 *******************************************************************************
	 * 									CLASS TASK
	 *******************************************************************************
	 */

	private class DataLoading extends AsyncTask<String, Float, Integer>
	{
		// Read in the background; onPostExecute hands it to the fragment on the UI thread.
		ArrayList<HashMap<String, String>> bookmarks_list;

		@Override
		protected void onPreExecute()
		{
			Log.i(LOG_TAG,"START HTTP CLIENT");

			// Affiche le message d'attente
			progress_dialog = new ProgressDialog( getActivity() );
			progress_dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			progress_dialog.setMessage( getString(R.string.dialog_loading) );
			progress_dialog.setCancelable( false );
			progress_dialog.show();

			// Retourne le code de langue
			language_code = Language.get2LetterCode();
		}

		@Override
		protected Integer doInBackground(String... urls)
		{
			try
			{
				data_manager = new DataManager( getActivity() );
				
				// The bookmarks are read from the database only after the resort data has been
				// fetched. If the fetch returns null, bookmarks_list stays null and no new list is
				// shown.
				JSONObject data_json = data_manager.getJSONData("resorts_data", true, language_code, -1);
				
				if( data_json != null )
				{
					DbHelper db_helper = new DbHelper( getActivity() );
					bookmarks_list = db_helper.getBookmarkedResorts( language_code );
					db_helper.close();
					
					if( bookmarks_list != null )
					{
						Log.i(LOG_TAG,"RESPONSE IS OK");
						
						// No request is sent when there are no bookmarks.
						if( bookmarks_list.size() != 0 )
						{
							//Récupération des paramètres à ajouter à la chaine request
							String deviceToken = GCMRegistrar.getRegistrationId( getActivity().getApplicationContext() );
							
							//Création des stations favorties
							String resorts_ids = "[";
							for(int i = 0; i < bookmarks_list.size(); i++)
							{
								// For bookmarked ids 12 and 7 this builds ["12","7"], and for the
								// single id 12 it builds ["12"]. The closing bracket is added only
								// after the last id. The loop is reached only when the list is
								// non-empty, so "[" is never left unclosed.
								resorts_ids += ('"' + bookmarks_list.get(i).get("resort_id") + '"' + (i == bookmarks_list.size()-1 ? "]":",") );
							}
							
							// Envoie les stations favorites de cet appareil au serveur de notifications
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost("http://www.push-service.example/iphone/jalvezaHiver/notifications/setFavoris.php");
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
							nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
							nameValuePairs.add(new BasicNameValuePair("stationsID", resorts_ids));
				
							httppost.setEntity( new UrlEncodedFormEntity(nameValuePairs));
				
							// => On lance la commande et on récupere la réponse du serveur sous forme de chaine de caractère
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// The server response is read but not used. An IOException is caught
							// below, so a failed POST still lets the list be shown.
							httpclient.execute(httppost, responseHandler);
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer bytes)
		{
			// Ferme le message d'attente, même si aucune donnée n'a été reçue
			progress_dialog.dismiss();

			// The list is shown whenever the bookmarks were read, whether or not the POST to the
			// notification server succeeded.
			if( bookmarks_list != null )
			{
				resorts_list = bookmarks_list;
				// Créer l'adaptateur qui s'occupera de l'affichage de la liste
				list_adapter =
					new CustomSimpleAdapter(
							getActivity(),
							resorts_list,
							R.layout.resorts_row,
							new String[] {"name","snow_level","facilities"},
							new int[] { R.id.name, R.id.snow_level, R.id.facilities }
					);

				// Crée la liste dans la page
				list_view = (ListView) getView().findViewById(R.id.resorts_list_view);
				list_view.setAdapter( list_adapter );

				// Mets en place un gestionnaire de click pour chaque element de la liste
				list_view.setOnItemClickListener( new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int index, long id)
					{
						int resort_id = Integer.parseInt( resorts_list.get(index).get("resort_id") );

						// Mets les paramètre à donner à la vue suivante
						Bundle bundle = new Bundle();
						bundle.putString("sorting_criteria", "name asc");
						bundle.putInt("resort_id", resort_id);
						// Tells the detail view that it was opened from the bookmarks list.
						bundle.putBoolean("show_bookmark", true);


						// Créé la nouvelle vue et lui donnes les paramètre
						ResortDetailsPager detail = new ResortDetailsPager();
						detail.setArguments(bundle);

						// Ouvre la nouvelle vue
						((DrawerActivity) getActivity()).nextFragment(Bookmarks.this,detail);
					}
				});
			}
		}
	}
}
