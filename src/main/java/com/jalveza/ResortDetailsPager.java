/*
 * Shows resorts in a swipeable pager whose pages are per-resort detail fragments, with a header
 * title, previous and next arrows, and a footer of share, bookmark and call buttons. onCreateView
 * reads the arguments and starts DataLoading. That task fetches the resort data through
 * DataManager, reads the list from the local DB (all resorts or only bookmarked ones) and then, on
 * the main thread, finds the page of the requested resort_id, wires the pager and sets the header.
 * pageListener keeps the arrows, title and bookmark button in step as pages change. resorts_list,
 * view_pager and db_helper are shared by the task, the adapter and the listeners; view_pager stays
 * null until a load succeeds, and the arrow, footer and drawer handlers check for that.
 */
package com.jalveza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.CustomViewPager;
import com.jalveza.utils.ListMapKMComparator;
import com.jalveza.webservice.BookmarkUtils;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResortDetailsPager extends JalvezaFragment {
	static final String LOG_TAG = "ResortDetailsPager";
	
	ProgressDialog progress_dialog;
	DataManager data_manager;
	DbHelper db_helper;
	/**
	 * Each instance keeps its own list. DataLoading.onPreExecute sets it to null before every
	 * load.
	 */
	ArrayList<HashMap<String, String>> resorts_list;
	/**
	 * Resort to open first. onPostExecute looks for this id in the loaded list and opens the pager
	 * on index 0 when it is not found.
	 */
	int resort_id;
	private CustomFragmentStatePagerAdapter fragment_pager_adapter;
	private CustomViewPager view_pager;
	/**
	 * Set in onPreExecute and reused for every later DB bookmark read and write, so they all use
	 * the language of the last load.
	 */
	String language_code = "";
	/**
	 * Passed to getResorts as given and stays empty when the argument is absent; the exact value
	 * "longitude asc" also triggers an extra in-memory sort.
	 */
	String sorting_criteria = "";
	/**
	 * When true, DataLoading reads only bookmarked resorts, so the list can be empty.
	 */
	private boolean showBookmark = false;
	private boolean openMeteo = false;
	
	private ImageButton btnShare;
    private ImageButton btnBookmark;
	private ImageButton btnCall;
	private Tracker tracker;
	private ImageView slide_arrow_right;
	private ImageView slide_arrow_left;
	private TextView resortTitle;
	/**
	 * When true, paging is disabled on the pager and updateHeaderArrow hides both arrows whatever
	 * the position.
	 */
	private boolean noSlide;

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Locks this screen to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.resort_details_pager, container, false);

        // The sorting and openMeteo arguments are optional and keep their defaults ("" and false)
        // when absent; Bundle.getBoolean also gives false for a missing no_slide or show_bookmark.
        if (getArguments().containsKey("sorting_criteria")) {
			sorting_criteria = getArguments().getString("sorting_criteria");
		}
		resort_id = getArguments().getInt("resort_id");
		noSlide = getArguments().getBoolean("no_slide");
		if (getArguments().containsKey("openMeteo")) {
			openMeteo = getArguments().getBoolean("openMeteo");
		}
		showBookmark = getArguments().getBoolean("show_bookmark");
        // Created before the task starts because doInBackground reads from it; onDestroy closes
        // it.
        db_helper = new DbHelper(getActivity().getApplicationContext());
        // onPreExecute runs right away on this thread and shows the progress dialog; onPostExecute
        // can only run after this method returns, so the arrow and title views found below are set
        // by then.
        new DataLoading().execute();
		 
        slide_arrow_right = (ImageView) view.findViewById(R.id.btn_next);
        slide_arrow_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideToRight();
			}
        	
        });
        
        slide_arrow_left = (ImageView) view.findViewById(R.id.btn_previous);
        slide_arrow_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideToLeft();
			}
        	
        });
        
        resortTitle = (TextView) view.findViewById(R.id.resort_name);

        btnShare = (ImageButton) view.findViewById(R.id.share_btn);
        btnBookmark = (ImageButton) view.findViewById(R.id.bookmarks_btn);
        btnCall = (ImageButton) view.findViewById(R.id.call_btn);

        // All three footer buttons share one listener that dispatches on the view id.
        btnShare.setOnClickListener(footerListener);
        btnCall.setOnClickListener(footerListener);
        btnBookmark.setOnClickListener(footerListener);

        // Screen-view events are sent through this tracker on page changes, shares, bookmark
        // changes and calls.
        tracker = GoogleAnalytics.getInstance(getActivity()).getTracker("UA-00000000-0");
		return view;
    }
	
    @Override
    protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {}
	
	/**
	 * Does nothing while view_pager is unset: before the data has loaded, after a failed load and
	 * after onDestroy. Does nothing on the first page.
	 */
	public void slideToLeft() {
		if (view_pager != null && view_pager.getCurrentItem() > 0) {
			view_pager.setCurrentItem(view_pager.getCurrentItem() - 1);
		}
	}
	
	public void slideToRight() {
		// The bound is Jalveza.RESORTS_NUMBER, not the list size. ViewPager clamps setCurrentItem
		// to its adapter count.
		if (view_pager != null && view_pager.getCurrentItem() < (Jalveza.RESORTS_NUMBER - 1)) {
			view_pager.setCurrentItem(view_pager.getCurrentItem() + 1);
		}
	}
	
	/**
	 * Needs view_pager set, that is after a successful load and before onDestroy.
	 */
	public int getCurrentViewPagerItem() {
		return view_pager.getCurrentItem();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
        // Dismissing here keeps the non-cancelable loading dialog from outliving the fragment.
        if (progress_dialog != null) {
        	progress_dialog.dismiss();
        }
        // Clearing these makes the arrow, footer and drawer handlers ignore input from now on.
        view_pager = null;
        fragment_pager_adapter = null;
        db_helper.close();
    }
	
	public void setResortTitle(String resortTitle) {
		this.resortTitle.setText(resortTitle);
	}

    /**
     * Started once per onCreateView. It returns 1 in every case, so onPostExecute judges success
     * only from resorts_list.
     */
    private class DataLoading extends AsyncTask<String, Float, Integer> {
        protected void onPreExecute() {
        	Log.i(LOG_TAG, "START HTTP CLIENT");
        	progress_dialog = new ProgressDialog(getActivity());
            progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress_dialog.setMessage(getString(R.string.dialog_loading));
            progress_dialog.setCancelable(false);
            progress_dialog.show();
            language_code = Language.get2LetterCode();

            // Reset so that a null fetch result or a JSONException reaches onPostExecute as a null
            // list.
            resorts_list = null;
        }
        
        protected Integer doInBackground(String... urls) {
			try {
				data_manager = new DataManager(getActivity());

				// Get the JSON data
				JSONObject data_json = data_manager.getJSONData("resorts_data", Jalveza.RESORTS_IS_DATA_LOADED, language_code, -1);
				if (data_json != null) {
					// Read the resorts from the local DB
					if (showBookmark) {
						resorts_list = db_helper.getBookmarkedResorts(language_code);
					} else {
						resorts_list = db_helper.getResorts(language_code, sorting_criteria, "");
					}

					// Applied after the DB read, on top of whatever order getResorts returned.
					if ("longitude asc".equals(sorting_criteria)) {
						Collections.sort(resorts_list, new ListMapKMComparator());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 1;
        }
        
        protected void onPostExecute(Integer bytes) {
        	progress_dialog.dismiss();
        	// Stays 0 when no entry matches resort_id.
        	int resort_index = 0;
            if (resorts_list == null) {
            	 // No resort data available
            	 AppStatus.getInstance(getActivity()).showAlertDialog();
            	 return;
            } else if (resorts_list.isEmpty()) {
            	// Bookmark mode with no bookmarked resort left: there is no page to show.
            	return;
            } else {
            	Log.i(LOG_TAG, "RESPONSE IS OK");

            	// Scans every entry, so with a duplicated id the last match wins. Example: ids [7,
            	// 3, 9] and resort_id 3 give resort_index 1.
            	for (int i = 0; i < resorts_list.size(); i++) {
            		int resort_id_tmp = Integer.parseInt(resorts_list.get(i).get("resort_id"));
            		if (resort_id_tmp == resort_id) {
            			resort_index = i;
            		}
            	}
            }
            // The header is set here directly because the initial jump below happens before
            // pageListener is attached.
            updateHeaderArrow(resort_index, resorts_list.size());
            setResortTitle(resorts_list.get(resort_index).get("name"));
            checkIfBookmark(resort_index);

            // Child fragment manager, because the pages are fragments nested inside this one.
            fragment_pager_adapter = new CustomFragmentStatePagerAdapter(getChildFragmentManager());
            // getView is null if the view was torn down while loading; the pager then stays unset
            // and the footer stays inert.
            if (getView() != null) {
                view_pager = (CustomViewPager) getView().findViewById(R.id.resorts_pager);
            	view_pager.setAdapter(fragment_pager_adapter);
                // Must follow setAdapter so the adapter count covers resort_index.
                view_pager.setCurrentItem(resort_index);
                // Attached after the jump to resort_index, so that jump fires no onPageSelected
                // and sends no tracker event.
                view_pager.setOnPageChangeListener(pageListener);
            	view_pager.setPagingEnabled(!noSlide);
            }
        }
    }
	
	
	/**
	 * Builds one ResortDetails page per entry of resorts_list on demand; FragmentStatePagerAdapter
	 * keeps only the saved state of pages that scroll away.
	 */
	public class CustomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
	    
	    public CustomFragmentStatePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    @Override
	    public int getCount() {
	    	return (resorts_list != null) ? resorts_list.size() : 1;
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	// The page position is the index into resorts_list, so pages follow the list's sort
	    	// order.
	    	int resort_id = Integer.parseInt(resorts_list.get(position).get("resort_id"));
	    	return ResortDetails.newInstance(resort_id, openMeteo, ResortDetailsPager.this);
	    }
	}
	
	/**
	 * The index <= 0 case is tested first. For listSize 1 and index 0, both arrows are hidden.
	 * For listSize 5 and index 4, only the left arrow shows.
	 */
	private void updateHeaderArrow(int index, int listSize) {
		// noSlide takes precedence over the position.
		if (noSlide) {
			slide_arrow_left.setVisibility(View.INVISIBLE);
			slide_arrow_right.setVisibility(View.INVISIBLE);
		} else {
			if (index <= 0) {
				slide_arrow_left.setVisibility(View.INVISIBLE);
				slide_arrow_right.setVisibility(listSize > 1 ? View.VISIBLE : View.INVISIBLE);
			} else if (index >= listSize - 1) {
				slide_arrow_right.setVisibility(View.INVISIBLE);
				slide_arrow_left.setVisibility(View.VISIBLE);
			} else {
				slide_arrow_left.setVisibility(View.VISIBLE);
				slide_arrow_right.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public DbHelper getDbHelper() {
		return db_helper;
	}
	
	public void setIsBookMarkButtonSelected(boolean isBookMark) {
		btnBookmark.setSelected(isBookMark);
	}
	
	/**
	 * Reads the bookmark flag from the DB for the resort at this list index under language_code
	 * and mirrors it on the footer button.
	 */
	private void checkIfBookmark(int position) {
		// Set bookmark btn
		setIsBookMarkButtonSelected(db_helper.isResortABookmark(language_code, Integer.parseInt(resorts_list.get(position).get("resort_id"))));
    }
	
	private View.OnClickListener footerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// instantiateItem returns the page fragment already held for this position, or creates
			// one. Clicks are ignored while the pager is unset and until that page reports it has
			// finished loading.
			ResortDetails currentFrag = view_pager == null ? null
					: (ResortDetails) fragment_pager_adapter.instantiateItem(view_pager, view_pager.getCurrentItem());
			if (currentFrag != null && currentFrag.isFinishLoading()) {
				switch (v.getId()) {
					case R.id.share_btn:
						Intent share_intent = new Intent(Intent.ACTION_SEND);
						share_intent.setType("text/plain");
						// The resort name is the subject; the body joins the name, two string
						// resources and the resort URL.
						share_intent.putExtra(Intent.EXTRA_SUBJECT, currentFrag.getResort_name());
						String textShare =  currentFrag.getResort_name() +
								" : " + getString(R.string.twit_text) + "\n\n" +
								getString(R.string.share_text) + " :" + " \n" +
								currentFrag.getResortUrl();
						share_intent.putExtra(Intent.EXTRA_TEXT, textShare);
						getActivity().startActivity(share_intent);

						tracker.set("&cd", "Share + " + currentFrag.getResort_name());
						tracker.send(MapBuilder.createAppView().build());

						break;
					// Toggles by the page's own bookmark flag, not the button state. A DB result
					// of -1 leaves the flag, button and tracker unchanged and shows no toast.
					case R.id.bookmarks_btn:
						Toast toastBookmark = null;
						if (!currentFrag.getIsBookmarked()) {
							if (getDbHelper().addResortToBookmarks(language_code, currentFrag.getResort_id()) != -1) {
								currentFrag.setIs_bookmarked(true);
								btnBookmark.setSelected(true);
								toastBookmark = Toast.makeText(getActivity(), getString(R.string.bookmark_add), Toast.LENGTH_SHORT);
								tracker.set("&cd", "Set favoris : " + currentFrag.getResort_name());
								tracker.send(MapBuilder.createAppView().build());
							}
						} else {
							if (getDbHelper().removeResortFromBookmarks(language_code, currentFrag.getResort_id()) != -1) {
								currentFrag.setIs_bookmarked(false);
								btnBookmark.setSelected(false);
								toastBookmark = Toast.makeText(getActivity(), getString(R.string.bookmark_del), Toast.LENGTH_SHORT);
								tracker.set("&cd", "Remove favoris : " + currentFrag.getResort_name());
								tracker.send(MapBuilder.createAppView().build());
							}
						}
						if (toastBookmark != null) {
							toastBookmark.show();
						}
						// Sent after each bookmark click, whether or not the DB change succeeded.
						BookmarkUtils utils = new BookmarkUtils(getActivity());
						utils.sendBookmarkChange();
						break;
					case R.id.call_btn:
						showDialogPhone(currentFrag);
						break;
				}
			}
		}
	};
	
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Keeps the header in step with the page the user swiped or tapped to, then logs a
			// screen view named after that resort.
			updateHeaderArrow(position, resorts_list.size());
			setResortTitle(resorts_list.get(position).get("name"));
			checkIfBookmark(position);

			tracker.set("&cd", resorts_list.get(position).get("name"));
			tracker.send(MapBuilder.createAppView().build());
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { /* Do nothing */ }

		@Override
		public void onPageScrollStateChanged(int arg0) { /* Do nothing */ }
	};
		
    /**
     * ACTION_CALL starts the call directly, so this dialog is the only confirmation before
     * dialing.
     */
    private void showDialogPhone(final ResortDetails currentFrag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(android.R.string.dialog_alert_title).setMessage(getActivity().getString(R.string.phone_message))
            .setPositiveButton(R.string.phone_confirm, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// Removes each "(0)" substring, e.g. "+41 (0)12 345" becomes "+41 12 345".
            		String uri = "tel:" + currentFrag.getPhone_number().replace("(0)", "");
            		Intent intent = new Intent(Intent.ACTION_CALL);
            		intent.setData(Uri.parse(uri));
            		getActivity().startActivity(intent);

					tracker.set("&cd", "Callo + " + currentFrag.getResort_name());
					tracker.send(MapBuilder.createAppView().build());

            		dialog.dismiss();
            	}
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.dismiss();
            	}
            }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

	@Override
	public void onDrawerClose() {
		super.onDrawerClose();
		// Re-reads the bookmark state of the current page from the DB, once view_pager is set.
		if (view_pager != null) {
			checkIfBookmark(view_pager.getCurrentItem());
		}
	}
}
