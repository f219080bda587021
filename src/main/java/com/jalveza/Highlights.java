/*
 * Shows resort highlights as an expandable list. onCreateView sends an analytics screen view, sets
 * the title and starts DataLoading. DataLoading shows a blocking spinner and fetches the
 * highlights JSON off the UI thread through DataManager. Back on the UI thread, it turns the
 * "datas" object into name-sorted groups, each with one text child, and binds them to the list.
 * Tapping a child opens ResortDetailsPager for that resort through the hosting DrawerActivity.
 */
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

public class Highlights extends JalvezaFragment
{
DataManager data_manager;
/**
 * Set to null in onPreExecute and filled by doInBackground. If it is still null when onPostExecute
 * runs, the fetch failed or threw, and the connection alert is shown.
 */
JSONObject data_json;
DbHelper db_helper;
/**
 * Language code captured on the UI thread before loading and used to look up resort names in the
 * local database.
 */
String language_code = "";

ProgressDialog progress_dialog;
DataLoading data_loading;
ExpandableListView expand_list_view;
CustomExpandableListAdapter expand_list_adapter;
Tracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		View v = inflater.inflate(R.layout.highlights, container, false);
		
        tracker = GoogleAnalytics.getInstance(this.getActivity()).getTracker("UA-00000000-0");
        tracker.set("&cd", getString(R.string.menu_highlights));
        tracker.send(MapBuilder.createAppView().build());
 
		((TextView)v.findViewById(R.id.fragment_title)).setText(R.string.menu_highlights);
		

        // The view is returned before loading ends, so onPostExecute later reaches the list inside
        // it through getView().
        data_loading = (DataLoading) new DataLoading().execute();
        
		return v;
	}
	
	@Override
	protected void onCreateHeaderMenu( LayoutInflater inflater, ViewGroup container) {
	}
	
    @Override 
    public void onDestroy()
    {    	
    	super.onDestroy();
    	// The dialog is created and shown by DataLoading; dismissing it here closes it if the
    	// fragment goes away before loading ends, and cancelling the load keeps it from the fragment.
    	progress_dialog.dismiss();
    	data_loading.cancel(false);
    }

	/**
	 * Orders group maps by their "name" value with String.compareTo, which is case-sensitive:
	 * "Zermatt" sorts before "arosa" because uppercase letters have lower code points. Every group
	 * built in onPostExecute has a non-null name.
	 */
	class ListMapComparator implements Comparator {
	    @SuppressWarnings("unchecked")
		@Override
	    public int compare(Object obj1, Object obj2) {
	    	Map<String,String> map1 = (Map<String,String>)obj1;
	    	Map<String,String> map2 = (Map<String,String>)obj2;
	        
	    	return map1.get("name").compareTo(map2.get("name"));
	    }
	}	
	
    private class DataLoading extends AsyncTask<String, Float, Integer>
    {
        @Override
        protected void onPreExecute()
        {
        	Log.i("Highlights", "START HTTP CLIENT");
            progress_dialog = new ProgressDialog(getActivity());
            progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress_dialog.setMessage(getString(R.string.dialog_loading));
            progress_dialog.setCancelable(false);
			progress_dialog.show();
			language_code = Language.get2LetterCode();
			data_json = null;
        }
     
        @Override
        protected Integer doInBackground(String... urls)
        {
        	try 
        	{
        		data_manager = new DataManager(getActivity());
				// A JSONException is only logged, which leaves data_json null.
				data_json = data_manager.getJSONData("highlights_data", Jalveza.HIGHLIGHTS_IS_DATA_LOADED, Language.get2LetterCode(), -1);
				
			} 
        	catch (JSONException e) {
				e.printStackTrace();
			}
        	        	
        	return 1;
        }
     
        @Override
        protected void onPostExecute(Integer result)
        {
        	progress_dialog.dismiss();
        	
        	if (data_json == null)
        		AppStatus.getInstance(getActivity()).showAlertDialog();
        	else
        	{
        		Log.i("Highlights", "RESPONSE IS OK");
        		db_helper = new DbHelper(getActivity());
        		// The adapter pairs group i with the child list at index i, so every step below
        		// keeps these two lists aligned.
        		List<Map<String, String>> groups_data = new ArrayList<Map<String, String>>();
        		List<List<Map<String, String>>> children_data = new ArrayList<List<Map<String, String>>>();
        		ArrayList<Map> itemToDelete = new ArrayList<Map>();
        		
        		try
				{
        			JSONObject data_json_object = data_json.getJSONObject("datas");
        			
        			// Each key of "datas" is a resort id. A key whose resort has no name for
        			// language_code is skipped and gets no group.
        			Iterator<String> data_json_iterator = data_json_object.keys();
        			
        			while(data_json_iterator.hasNext())
        			{
        				String resort_id = data_json_iterator.next();
        				// A non-numeric key makes parseInt throw. The catch then clears all
        				// groups, because no child has been added yet.
        				String resort_name = db_helper.getResortName(language_code, Integer.parseInt(resort_id));
        				if (resort_name != null)
        				{
	        				Map<String, String> group_map = new HashMap<String, String>();
	        				group_map.put("id", resort_id);
	        				group_map.put("name", resort_name);
	        				groups_data.add(group_map);
        				}
        			}
 
        			// Sorting comes before children are built, so children_data is created in
        			// display order.
        			Collections.sort(groups_data, new ListMapComparator());
        			
        			for (int i=0; i<groups_data.size(); i++)
        			{
        				String resort_id = groups_data.get(i).get("id");
        				JSONObject child_json_object = data_json_object.getJSONObject(resort_id);
        				// An empty "values" text marks the group for removal and adds no child,
        				// which keeps the lists aligned after removeAll. Example: sorted groups A,
        				// B, C with B empty give children [A, C] and groups [A, C].
        				if (child_json_object.getString("values").isEmpty())
        					itemToDelete.add(groups_data.get(i));
        				else
        				{
        					Map<String, String> child_map = new HashMap<String, String>();
	        				child_map.put("info", child_json_object.getString("values"));
	        				
	        	            List<Map<String, String>> children = new ArrayList<Map<String, String>>();	            
	        	            children.add(child_map);
	        	            children_data.add(children);
        				}
        				
        			}
        			groups_data.removeAll(itemToDelete);
        		}
        		catch (Exception e)
        		{
        			// Any failure keeps the groups whose text was read so far, and the adapter
        			// below is still created with them.
        			e.printStackTrace();
        			groups_data.removeAll(itemToDelete);
        			// Example: groups A, B, C, D, E with B empty and D throwing leave children [A,
        			// C]. removeAll gives [A, C, D, E], and clearing from index 2 leaves [A, C].
        			groups_data.subList(children_data.size(), groups_data.size()).clear();
        		}
        		
        		expand_list_adapter = new CustomExpandableListAdapter(
	            		getActivity(), groups_data,
	                    R.layout.list_group_row, new String[] { "name" }, new int[] { R.id.row_name },
	                    children_data,
	                    R.layout.list_child_row_highlights, new String[] { "info" }, new int[] { R.id.highlight_info });

        		expand_list_view = (ExpandableListView) getView().findViewById(R.id.highlights_list);
        		expand_list_view.setAdapter(expand_list_adapter);
        		expand_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
							long id) {
						
		     			// The group's JSON key becomes the detail fragment's resort_id, with "name
		     			// asc" as sorting_criteria. The cast below requires a DrawerActivity host,
		     			// and returning true marks the click as handled.
		     			int resort_id = Integer.parseInt(groups_data.get(groupPosition).get("id"));
		     			
		     			Bundle bundle = new Bundle();	     				     			
		     			bundle.putString("sorting_criteria", "name asc");
		     		    bundle.putInt("resort_id", resort_id);
		     		    ResortDetailsPager detail = new ResortDetailsPager();
		     			detail.setArguments(bundle);
		             				
		     			((DrawerActivity)getActivity()).nextFragment(Highlights.this, detail);
		     			return true;
					}
				});
        	}
        }
    }

}
