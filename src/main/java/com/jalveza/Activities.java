package com.jalveza;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.CustomExpandableListAdapter;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activities extends JalvezaFragment
{
	final static String LOG_TAG = "Activities";
	
	// Classes
	JSONObject data_json;
	DataManager data_manager;
	DbHelper db_helper;
	CustomExpandableListAdapter expand_list_adapter;
	Tracker gaTracker;
	
	// Widgets
	ExpandableListView expand_list_view;
	
	// Divers
	ProgressDialog progress_dialog;
	DataLoading data_loading;
	String language_code = "";
	
	/*
	 *******************************************************************************
	 * 										METHODES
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

		View v = inflater.inflate( R.layout.activities, container, false );
		
		// Google Analytics
		gaTracker = GoogleAnalytics.getInstance( this.getActivity() ).getTracker("UA-XXXXXXXX-X");
		// "&cd" sets the screen name on the tracker, so the app-view hit sent next is recorded
		// under this screen.
		gaTracker.set( "&cd" , getString(R.string.menu_activities) );
		gaTracker.send( MapBuilder.createAppView().build() );
		
		
		((TextView) v.findViewById(R.id.fragment_title)).setText( R.string.menu_activities );
		
		data_loading = (DataLoading) new DataLoading().execute();
		
		return v;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// progress_dialog exists by this point. execute() runs onPreExecute synchronously on the
		// main thread inside onCreateView.
		progress_dialog.dismiss();
		// A load still running must not reach the fragment that is gone.
		data_loading.cancel(false);
	}
	
	/**
	 * Orders maps by their "name" value. Both maps must contain a non-null "name" entry.
	 */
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
	 * 										CLASS TASK
	 *******************************************************************************
	 */
	private class DataLoading extends AsyncTask<String, Float, Integer>
	{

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
				// Réccupere le JSON contenant les infos des stations
				data_manager = new DataManager( getActivity() );
				// Reset before the fetch so that a JSONException leaves data_json null, and
				// onPostExecute shows the alert instead of reusing an earlier result.
				data_json = null;
				data_json = data_manager.getJSONData("activities_data", Jalveza.ACTIVITIES_IS_DATA_LOADED, language_code, -1);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			// The return value is not read. onPostExecute decides from data_json instead.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer bytes)
		{
			progress_dialog.dismiss();
			
			if( data_json == null )
			{
				// Affiche une alerte si on a pas recu de réponse
				AppStatus.getInstance( getActivity() ).showAlertDialog();
			}
			else
			{
				Log.i(LOG_TAG,"RESPONSE IS OK");
				
				db_helper = new DbHelper( getActivity() );
				
				List<Map<String, String>> groups_data =  new ArrayList<Map<String, String>>();
				List<List<Map<String, String>>> children_data = new ArrayList<List<Map<String, String>>>();
				
				/*
				 ******************************************************************************
				 * 	Mets en place les données (activités) qui vont servir à créer la liste
				 ******************************************************************************
				 *	ATTENTION!!!
				 *		Pour retrouver le nom d'une station, j'ai utilisé l'id de la station (ou son id sur le serveur)
				 *		Il faudra donc que ce soit cohérent dans la base de donnée
				 *		C'est à dire que chaque id de station doit correspondre à son nom.
				 ******************************************************************************
				 */
				try
				{
					// The expected shape is {"datas": {activityName: {key: resortId, ...}, ...}}.
					// Each value must be a numeric string, because parseInt throws on anything
					// else.
					JSONObject data_json_object = data_json.getJSONObject("datas");
					Iterator<String> data_json_iterator = data_json_object.keys();
					while( data_json_iterator.hasNext() )
					{
						String activity_name = data_json_iterator.next();
						Map<String, String> group_map = new HashMap<String, String>();
						group_map.put( "name", activity_name );
						groups_data.add( group_map );
					}
					// Groups are sorted first and children_data is then filled in that same order.
					// Index i of groups_data and index i of children_data must describe the same
					// activity, because the adapter and the click handler pair them by position.
					Collections.sort( groups_data, new ListMapComparator() );
					
					// Mets en place les données (stations) qui vont servir à créer la liste
					for(int i=0; i < groups_data.size(); i++)
					{
						String activity_name = groups_data.get(i).get("name");
						JSONObject child_json_object = data_json_object.getJSONObject( activity_name );
						Iterator<String> child_json_iterator = child_json_object.keys();
						List<Map<String, String>> children = new ArrayList<Map<String, String>>();
						while( child_json_iterator.hasNext() )
						{
							String child_key = child_json_iterator.next();
							String resort_id = child_json_object.getString( child_key );
							String resort_name = db_helper.getResortName( language_code , Integer.parseInt(resort_id) );
							Map<String, String> child_map = new HashMap<String, String>();
							
							child_map.put( "id", resort_id );
							child_map.put( "name", resort_name );
							
							
							// Resorts whose id has no name in the local database for this language
							// are left out of the list. This is why the ids sent by the server
							// must match the local resort ids.
							if(resort_name != null)
							{
								children.add( child_map );
							}
						}
						// Sorting reorders the children away from the JSON order. The click
						// handler reads the id back from these same sorted lists, so positions
						// still match.
						Collections.sort( children, new ListMapComparator() );
						children_data.add(children);
					}
				}
				catch(Exception e)
				{
					// Any exception stops filling the lists where it occurred. The adapter is
					// still built from the groups whose children were collected.
					e.printStackTrace();
					groups_data.subList( children_data.size(), groups_data.size() ).clear();
				}
				
				// Créer l'adaptateur qui s'occupera de l'affichage de la liste
				expand_list_adapter =
					new CustomExpandableListAdapter(
							getActivity(),
							groups_data,
							R.layout.list_group_row,
							new String[] {"name"},
							new int[] { R.id.row_name },
							children_data,
							R.layout.list_child_row_activities,
							new String[] {"name"},
							new int[] {R.id.resort_name}
					);

				// Crée la liste dans la page
				expand_list_view = (ExpandableListView) getView().findViewById(R.id.activities_list);
				expand_list_view.setAdapter( expand_list_adapter );
				
				// Mets en place un gestionnaire de click pour chaque element de la liste
				expand_list_view.setOnChildClickListener( new OnChildClickListener()
				{
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
					{
						// children_data holds the same list objects given to the adapter, so
						// groupPosition and childPosition index it directly.
						int resort_id = Integer.parseInt( children_data.get(groupPosition).get(childPosition).get("id") );
						
						// Mets les paramètre à donner à la vue suivante
						Bundle bundle = new Bundle();
						bundle.putString("sorting_criteria", "name asc");
						bundle.putInt("resort_id", resort_id);
						
						// Créé la nouvelle vue et lui donnes les paramètre
						ResortDetailsPager detail = new ResortDetailsPager();
						detail.setArguments(bundle);
						
						// Ouvre la nouvelle vue
						((DrawerActivity) getActivity()).nextFragment(Activities.this,detail);

						return true;
					}
				});
			}
		}
	}
}
