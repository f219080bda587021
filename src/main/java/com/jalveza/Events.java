/*
 * Lists events grouped under the resort they belong to, in an expandable list filtered by a
 * keyword and an inclusive range of days. Each load runs the DataLoading task. Its onPreExecute
 * shows a spinner and clears the shared events_list, and doInBackground asks DataManager for the
 * events data, reads matching events from DbHelper and trims them to the range in date_start and
 * date_end. Its onPostExecute then builds one group per known resort, with that resort's events as
 * sorted children. The search field and the list, month, day and date search buttons set
 * search_keyword, date_start and date_end and then start a new DataLoading, which reads those
 * fields as it runs. Each event row's buttons add the event to a calendar, share it as text or
 * open the resort's detail pages.
 */
package com.jalveza;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalveza.utils.AppStatus;
import com.jalveza.utils.CustomExpandableListAdapter;
import com.jalveza.utils.DateHelper;
import com.jalveza.utils.EventComparator;
import com.jalveza.webservice.DataManager;
import com.jalveza.webservice.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the events screen; its own menu and date buttons come to onClick, while the header
 * buttons go to headerClick. The lint suppression covers the SimpleDateFormat built without a
 * locale in getDateInInterval.
 */
@SuppressLint("SimpleDateFormat")
public class Events extends JalvezaFragment implements OnClickListener {

    /**
     * Tag for the log lines written by DataLoading.
     */
    static final String LOG_TAG                         = "Events";
    private Tracker tracker;
    /**
     * Two-letter language code, refreshed from Language at the start of each load and used both
     * for the database queries and for writing the range days in the date panel; it is empty until
     * the first load begins.
     */
    private String language_code                        = "";
    private DataManager data_manager;
    /**
     * Each load opens its own helper here in onPreExecute and closes it at the end of
     * onPostExecute.
     */
    private DbHelper db_helper;

    private ExpandableListView expand_list_view;
    private CustomExpandableListAdapter expand_list_adapter;
    /**
     * Spinner of the most recent load; onDestroy dismisses it.
     */
    private ProgressDialog progress_dialog;

    /**
     * Events of the latest load after keyword and date filtering. Static, so it is shared by every
     * instance of this fragment; null after a load means no data was obtained and makes
     * onPostExecute show the connection alert.
     */
    private static ArrayList<HashMap<String, String>> events_list;

    private EditText search_edit_text;
    /**
     * Keyword handed to DbHelper.getEvents; the list, month, day and date search actions clear it,
     * while a keyword search keeps the current date range.
     */
    private String search_keyword                       = "";

    private ImageView searchBtn, filterBtn;

    /**
     * Filter and search panels; opening one through headerClick hides the other and the title
     * header.
     */
    private LinearLayout menuFilterContainer, menuSearchContainer;
    private RelativeLayout headerFragment;
    private RelativeLayout no_events_layout;


    // date search values
    private Calendar date_start;
    /**
     * Range of days an event must touch to be listed, ends included. Only the day part is
     * compared, and every code path that sets them keeps date_start on or before date_end.
     */
    private Calendar date_end;
    /**
     * Date range panel, toggled by menu_calendrier and hidden by the month and day shortcuts.
     */
    private LinearLayout menuDatePickerLayout;

    /**
     * Applies the picked start day and keeps the time of day already held in date_start. If the
     * new start falls after the end, the end moves to it, so picking the 20th while the end is the
     * 15th makes both the 20th. Nothing is loaded until the date search button is pressed.
     */
    private DatePickerDialog.OnDateSetListener date_start_set_listener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            date_start.set(Calendar.YEAR, year);
            date_start.set(Calendar.MONTH, monthOfYear);
            date_start.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            if (date_start.getTime().after(date_end.getTime())) {
                date_end.setTime(date_start.getTime());
            }

            // update start and end dates fields
            updateStartEndDates();
        }
    };
    /**
     * Mirrors the start listener: an end day before the start pulls the start back to it, so the
     * range never inverts.
     */
    private DatePickerDialog.OnDateSetListener date_end_set_listener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            date_end.set(Calendar.YEAR, year);
            date_end.set(Calendar.MONTH, monthOfYear);
            date_end.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            if (date_end.getTime().before(date_start.getTime())) {
                date_start.setTime(date_end.getTime());
            }

            // update Start and End dates fields
            updateStartEndDates();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Locks the hosting activity to portrait while this fragment builds its view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View v = inflater.inflate(R.layout.events, container, false);

        // Get tracker.
        this.tracker = GoogleAnalytics.getInstance(getActivity()).getTracker("UA-00000000-0");
        // Names the screen for analytics before sending the app view hit; the row buttons later
        // overwrite this screen name on the same tracker.
        tracker.set("&cd", getString(R.string.menu_events));
        tracker.send(MapBuilder.createAppView().build());


        ((TextView) v.findViewById(R.id.fragment_title)).setText(getString(R.string.menu_events));
        // header menu container
        headerFragment = (RelativeLayout) v.findViewById(R.id.header_fragment);

        menuFilterContainer = (LinearLayout) v.findViewById(R.id.menuFilterContainer);
        menuSearchContainer = (LinearLayout) v.findViewById(R.id.menuSearchContainer);
        menuDatePickerLayout = (LinearLayout) v.findViewById(R.id.menuDatePickerContainer);

        // All eight buttons route to onClick below, which switches on the view id.
        v.findViewById(R.id.menu_list).setOnClickListener(this);
        v.findViewById(R.id.menu_calendrier).setOnClickListener(this);
        v.findViewById(R.id.menu_mois).setOnClickListener(this);
        v.findViewById(R.id.menu_jour).setOnClickListener(this);
        v.findViewById(R.id.launch_search_btn).setOnClickListener(this);
        v.findViewById(R.id.date_end_btn).setOnClickListener(this);
        v.findViewById(R.id.date_search_btn).setOnClickListener(this);
        v.findViewById(R.id.date_start_btn).setOnClickListener(this);

        search_edit_text = (EditText) v.findViewById(R.id.editSearch);
        search_edit_text.setOnEditorActionListener(new OnEditorActionListener() {

            // Only the search action is consumed; any other editor action returns false so the
            // default handling still runs.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // get search string
                    search_keyword = search_edit_text.getText().toString();

                    // Load database and insertItems on adapter
                    new DataLoading().execute();

                    handled = true;

                    // Hides the keyboard and drops focus once the search is under way.
                    enableKeyboard(false, search_edit_text);
                    search_edit_text.clearFocus();
                }

                return handled;
            }
        });

        // layout displayed when the are no events found
        no_events_layout = (RelativeLayout) v.findViewById(R.id.no_events_layout);
        // Hidden until a load ends with no resort group to show. The calendar reset below makes
        // the first load, started by onStart, cover the widest range.
        no_events_layout.setVisibility(View.GONE);

        // reset values to the calendar
        resetCalendar();

        return v;
    }

    @Override
    protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {
        // The header buttons are attached directly to container, which is why they are looked up
        // in container.
        inflater.inflate(R.layout.header_resorts, container, true);

        searchBtn = (ImageView) container.findViewById(R.id.header_search);
        filterBtn = (ImageView) container.findViewById(R.id.header_filter);

        searchBtn.setOnClickListener(headerClick);
        filterBtn.setOnClickListener(headerClick);
    }

    /**
     * Toggles the search and filter panels from the header. Opening the search panel focuses the
     * field and shows the keyboard, while closing it or opening the filter panel hides the
     * keyboard; closing the filter panel leaves the keyboard as it is.
     */
    private OnClickListener headerClick = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_search:
                    if (menuSearchContainer.getVisibility() != View.VISIBLE) {
                        menuSearchContainer.setVisibility(View.VISIBLE);
                        menuFilterContainer.setVisibility(View.GONE);
                        headerFragment.setVisibility(View.GONE);
                        search_edit_text.requestFocus();

                        // display keyboard
                        enableKeyboard(true, search_edit_text);
                    } else {
                        headerFragment.setVisibility(View.VISIBLE);
                        enableKeyboard(false, search_edit_text);
                        menuSearchContainer.setVisibility(View.GONE);
                    }
                    break;
                case R.id.header_filter:
                    if (menuFilterContainer.getVisibility() != View.VISIBLE) {
                        menuFilterContainer.setVisibility(View.VISIBLE);
                        menuSearchContainer.setVisibility(View.GONE);
                        headerFragment.setVisibility(View.GONE);
                        enableKeyboard(false, search_edit_text);
                    } else {
                        menuFilterContainer.setVisibility(View.GONE);
                        headerFragment.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        // Each start of the fragment reloads with whatever keyword and range are current, so
        // returning to it keeps the last search.
        super.onStart();

        // Load database and insertItems on adapter
        new DataLoading().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses the spinner made by the last load; progress_dialog is assigned in onPreExecute
        // of the load that onStart starts.
        progress_dialog.dismiss();
    }

    /**
     * Writes both range ends into the date panel as day, full month name and year, in the language
     * of language_code.
     */
    private void updateStartEndDates() {
        TextView date_start_text = (TextView) getView().findViewById(R.id.date_start_text);
        date_start_text.setText(DateHelper.convertCalendarToString(date_start, language_code, "dd MMMM yyyy"));

        TextView date_end_text = (TextView) getView().findViewById(R.id.date_end_text);
        date_end_text.setText(DateHelper.convertCalendarToString(date_end, language_code, "dd MMMM yyyy"));
    }

    @Override  
    public void onClick(View v) {
        // check passed view
        switch (v.getId()) {
            // Opens a picker on the current start day; the chosen day arrives in
            // date_start_set_listener.
            case R.id.date_start_btn:
                DatePickerDialog date_picker_dialog = new DatePickerDialog(getActivity(), date_start_set_listener, date_start.get(Calendar.YEAR), date_start.get(Calendar.MONTH), date_start.get(Calendar.DAY_OF_MONTH));
                date_picker_dialog.show();
                break;
            case R.id.date_end_btn:
                DatePickerDialog date_picker_dialog2 = new DatePickerDialog(getActivity(), date_end_set_listener, date_end.get(Calendar.YEAR), date_end.get(Calendar.MONTH), date_end.get(Calendar.DAY_OF_MONTH));
                date_picker_dialog2.show();
                break;
            // Searches the chosen range alone, dropping any keyword.
            case R.id.date_search_btn:
                search_keyword = "";
                new DataLoading().execute();
                break;
            // The same search as the keyboard's search action.
            case R.id.launch_search_btn:
                search_edit_text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            // Back to the full list: no keyword and the widest range.
            case R.id.menu_list:
                search_keyword = "";
                this.resetCalendar();
                new DataLoading().execute();
                break;
            // Resets both ends to today and shows or hides the date panel without loading; a load
            // only follows when the date search button is pressed.
            case R.id.menu_calendrier:
                date_start = Calendar.getInstance();
                date_end = Calendar.getInstance();

                updateStartEndDates();
                menuDatePickerLayout.setVisibility(menuDatePickerLayout.getVisibility() != View.GONE ? View.GONE: View.VISIBLE);
                break;
            // Current month: from the 1st to the last day of today's month, for example the 1st to
            // the 30th in a 30-day month.
            case R.id.menu_mois:
                menuDatePickerLayout.setVisibility(View.GONE);
                search_keyword = "";

                date_start = Calendar.getInstance();
                date_start.set(Calendar.DAY_OF_MONTH, 1);

                date_end = Calendar.getInstance();
                date_end.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH));

                new DataLoading().execute();
                break;
            // Today only: both ends hold the current day, so the filter keeps events whose span
            // includes today.
            case R.id.menu_jour:
                menuDatePickerLayout.setVisibility(View.GONE);
                search_keyword = "";

                date_start = Calendar.getInstance();
                date_end = Calendar.getInstance();

                new DataLoading().execute();
                break;
        }
    }

    /**
     * Shows the soft keyboard for v when value is true; otherwise hides it using the window token
     * of v.
     */
    private void enableKeyboard(boolean value, View v) {
        if(value){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }else{
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Widest range: keeps today's month and day but sets the start year to the calendar's lowest
     * year and the end year to its highest.
     */
    private void resetCalendar() {
        date_start = Calendar.getInstance();
        date_start.set(Calendar.YEAR, Calendar.getInstance().getMinimum(Calendar.YEAR));

        date_end = Calendar.getInstance();
        date_end.set(Calendar.YEAR, Calendar.getInstance().getActualMaximum(Calendar.YEAR));
    }

    /**
     * One task per load. onPreExecute and onPostExecute run on the main thread and doInBackground
     * on a worker thread; the String parameters and Float progress go unused.
     */
    private class DataLoading extends AsyncTask<String, Float, Integer> {
        @Override
        protected void onPreExecute() {
            Log.i(LOG_TAG, "START HTTP CLIENT");
            Log.i(LOG_TAG, "search_keyword " + Events.this.search_keyword);
            Log.i(LOG_TAG, "date_start " + Events.this.date_start.toString());
            Log.i(LOG_TAG, "date_end " + Events.this.date_end.toString());

            // indicate loading into dialog
            progress_dialog = new ProgressDialog(getActivity());
            progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress_dialog.setMessage(getString(R.string.dialog_loading));
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            progress_dialog.setCancelable(false);
            progress_dialog.show();

            language_code = Language.get2LetterCode();

            // prepare database
            db_helper = new DbHelper(getActivity());

            // set empty data for events list
            events_list = null;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            // Stays null when DataManager returns nothing or throws, which leaves events_list null
            // and leads to the alert.
            JSONObject data_json = null;

            // get data from file and store into db if needed
            try {
                data_manager = new DataManager(getActivity());
                // The returned JSON only serves as a check that data is available; the events
                // themselves are read from the database below.
                data_json = data_manager.getJSONData("events_data", Jalveza.EVENTS_IS_DATA_LOADED, Language.get2LetterCode(), -1);

                if (null != data_json) {
                    // The query gets the keyword and two empty arguments, and the date filter is
                    // then applied in memory by searchDateInInterval.
                    events_list = searchDateInInterval(db_helper.getEvents(language_code, search_keyword, "", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // onPostExecute ignores this value and tests events_list instead.
            return 1; // data loaded
        }

        protected void onProgressUpdate(Float... valores) {
            // any code on here to represent your progress
        }

        @Override
        protected void onPostExecute(Integer bytes) {
            // hide progress dialog
            progress_dialog.dismiss();

            // A null list means no data was obtained, whereas an empty list goes on to show the
            // no-events layout.
            if (null == events_list) {
                AppStatus.getInstance(getActivity()).showAlertDialog();
            } else {
                Log.i(LOG_TAG, "RESPONSE IS OK");
                // fill event details
                // create the resorts list
                final List<Map<String, String>> groups_data = new ArrayList<Map<String, String>>();
                final List<List<Map<String, String>>> children_data = new ArrayList<List<Map<String, String>>>();

                // create the group list from event object list, by putting only unique event resort id into groups_map
                for (HashMap<String, String> group_event_map : events_list) {
                    // Each event must carry a numeric resort_id, since it is compared with equals
                    // here and parsed with parseInt below.
                    String resort_id = group_event_map.get("resort_id");

                    boolean is_resort_id_in_groups = false;

                    // check if resort_id exists into groups, and write it if not
                    for (int i = 0; i < groups_data.size(); i++) {
                        // Linear scan over the groups built so far, so each resort gets at most
                        // one group.
                        if (resort_id.equals(groups_data.get(i).get("id"))) {
                            is_resort_id_in_groups = true;
                        }
                    }

                    // if resort_id has been found in groups, jump over it
                    if (!is_resort_id_in_groups) {
                        HashMap<String, String> resort_info = db_helper.getResortInfo(language_code, Integer.parseInt(resort_id));
                        String resort_name = resort_info.get("name");
                        String infoLink = resort_info.get("infoLink");

                        // if resort exists into db
                        if (null != resort_name) {
                            // A resort missing from the database gets no group, and because
                            // children are only gathered per group, its events are not shown at
                            // all.
                            Map<String, String> group_map = new HashMap<String, String>();
                            group_map.put("id", resort_id);
                            group_map.put("name", resort_name);
                            group_map.put("infoLink", infoLink);

                            groups_data.add(group_map);
                        }
                    }
                }

                // sort groups_data
                Collections.sort(groups_data, new ListMapComparator());

                // create the child list from event object list
                for (int i = 0; i < groups_data.size(); i++) {
                    // Groups are now ordered by resort name. Children are gathered by a full pass
                    // over events_list for each group, so children_data.get(i) lines up with
                    // groups_data.get(i), which the adapter and getChildView rely on.
                    String groups_resort_id = groups_data.get(i).get("id");

                    List<Map<String, String>> children = new ArrayList<Map<String, String>>();

                    for (HashMap<String, String> child_event_map : events_list) {
                        String child_resort_id = child_event_map.get("resort_id");

                        if (child_resort_id.equals(groups_resort_id)) {
                            Map<String, String> child_map = new HashMap<String, String>();

                            child_map.put("name", child_event_map.get("name"));
                            child_map.put("info", child_event_map.get("description"));
                            // Display date in dd.MM.yyyy form, with " - " and the end day appended
                            // only when date_end is not empty; the raw yyyy-MM-dd values are also
                            // kept in the child map for the row buttons.
                            child_map.put("date", DateHelper.changeDateFormat(child_event_map.get("date_start"), "yyyy-MM-dd", "dd.MM.yyyy") + (child_event_map.get("date_end").equals("") ? "" : " - " + DateHelper.changeDateFormat(child_event_map.get("date_end"), "yyyy-MM-dd", "dd.MM.yyyy")));
                            child_map.put("date_start", child_event_map.get("date_start"));
                            child_map.put("date_end", child_event_map.get("date_end"));

                            children.add(child_map);
                        }
                    }

                    // Orders one resort's events with EventComparator before the list is stored.
                    Collections.sort(children, new EventComparator());

                    children_data.add(children);
                }

                // No group means nothing to show, whether no event matched or none had a resort
                // known to the database.
                if(groups_data.size() == 0)
                    Events.this.no_events_layout.setVisibility(View.VISIBLE);
                else
                    Events.this.no_events_layout.setVisibility(View.GONE);
                    
                // create  custom adapter for expandable list view, with some custom cases changes
                Log.i("Event", "Display Envents Liste ");
                // Groups bind the resort name, and children bind name, date and info to their
                // three text views; getChildView is overridden to attach the row buttons.
                expand_list_adapter = new CustomExpandableListAdapter(getActivity(), groups_data, R.layout.list_group_row, new String[] { "name" }, new int[] { R.id.row_name }, children_data, R.layout.list_child_row_events, new String[] {"name", "date", "info"}, new int[] { R.id.name, R.id.date, R.id.info }) {

                    @Override
                    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                        Log.i("Event", "--> Display Detail Event... ");
                        // The super call binds the texts and may reuse convertView, so the button
                        // listeners below are set again on every bind to point at this row's
                        // event.
                        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                        final String event_name = children_data.get(groupPosition).get(childPosition).get("name");
                        final String eventDateStart = children_data.get(groupPosition).get(childPosition).get("date_start");
                        final String eventDateEnd = children_data.get(groupPosition).get(childPosition).get("date_end");
                        final String infoLink = groups_data.get(groupPosition).get("infoLink");
                        final String eventDescription = children_data.get(groupPosition).get(childPosition).get("info");

                        // event start and end times for the calendar entry
                        long time_start = DateHelper.convertDateToTime(children_data.get(groupPosition).get(childPosition).get("date_start"), "yyyy-MM-dd");
                        // Millisecond times of the start and end days, computed when the row is
                        // bound and passed to the calendar intent.
                        long time_end = DateHelper.convertDateToTime(children_data.get(groupPosition).get(childPosition).get("date_end"), "yyyy-MM-dd");

                        // get the buttons of the row for adding listeners
                        final RelativeLayout event_relative_layout = (RelativeLayout)((ViewGroup) v).getChildAt(0);
                        // Relies on the row layout: the row's first child is a RelativeLayout
                        // whose fourth child holds the calendar, share and resort buttons at
                        // indexes 0, 1 and 2. Reordering list_child_row_events breaks these casts.
                        final LinearLayout buttons_linear_layout = (LinearLayout)event_relative_layout.getChildAt(3);
                        final Button calendar_btn = (Button)buttons_linear_layout.getChildAt(0);

                        // add to a custom calendar listener
                        calendar_btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tracker.set("&cd", "Calendar : " + event_name);
                                tracker.send(MapBuilder.createAppView().build());

                                // Asks for an event editor prefilled as an all-day entry with the
                                // event's name and day span; beginTime and endTime carry
                                // milliseconds.
                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                intent.setType("vnd.android.cursor.item/event");
                                intent.putExtra("title", event_name);
                                intent.putExtra("beginTime", time_start);
                                intent.putExtra("endTime", time_end);
                                intent.putExtra("allDay", true);

                                startActivity(intent);
                            }
                        });

                        final Button share_btn = (Button)buttons_linear_layout.getChildAt(1);

                        // add a share listener
                        share_btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // post to GA
                                tracker.set("&cd", "Share : " + event_name);
                                tracker.send(MapBuilder.createAppView().build());

                                // create the intent for sharing data
                                Intent share_intent = new Intent(Intent.ACTION_SEND);

                                // Shares the name, the raw yyyy-MM-dd start and end days and the
                                // description, separated by blank lines.
                                String shareText = event_name + " \n  \n "+ eventDateStart + " - " + eventDateEnd +"\n  \n " +  eventDescription;

                                share_intent.setType("text/plain");
                                share_intent.putExtra(Intent.EXTRA_SUBJECT, event_name);
                                share_intent.putExtra(Intent.EXTRA_TEXT, shareText);

                                startActivity(share_intent);
                            }
                        });

                        // The id comes from the group, not the event, so the button opens the
                        // resort the row is listed under.
                        final int resort_id = Integer.parseInt(groups_data.get(groupPosition).get("id"));
                        final Button resort_btn = (Button)buttons_linear_layout.getChildAt(2);

                        // open the resort details
                        resort_btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                // Arguments for ResortDetailsPager; the cast below needs the
                                // hosting activity to be a DrawerActivity.
                                bundle.putString("sorting_criteria", "name asc");
                                bundle.putInt("resort_id", resort_id);

                                ResortDetailsPager detail = new ResortDetailsPager();
                                detail.setArguments(bundle);

                                ((DrawerActivity)getActivity()).nextFragment(Events.this, detail);
                            }
                        });

                        return v;
                    }
                };


                // apply new expandable list view
                expand_list_view = (ExpandableListView) getView().findViewById(R.id.events_list);
                expand_list_view.setAdapter(expand_list_adapter);
            }

            // close database
            db_helper.close();
        }
    }

    /**
     * Orders group maps by their name value with String.compareTo, so the order is case-sensitive.
     * Every group map built in onPostExecute has a non-null name, which the cast and call here
     * need.
     */
    class ListMapComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            Map map1 = (Map)obj1;
            Map map2 = (Map)obj2;

            return ((String)map1.get("name")).compareTo((String)map2.get("name"));
        }
    }

    /*
     * ################################################ Section about search date into date range
     */

    private ArrayList<HashMap<String, String>> searchDateInInterval(ArrayList<HashMap<String, String>> lists) {
        // Copies the filtered events into a fresh list for the caller.
        ArrayList<HashMap<String, String>> listReturn = new ArrayList<HashMap<String, String>>();
        listReturn.addAll(getDateInInterval(lists));

        return listReturn;
    }

    /**
     * Builds a new list holding the same maps as the input for every event that overlaps the
     * current range.
     */
    private ArrayList<HashMap<String, String>> getDateInInterval(ArrayList<HashMap<String, String>> lists) {

        ArrayList<HashMap<String, String>> listReturn = new ArrayList<HashMap<String, String>>();

        for (HashMap<String, String> item : lists) {

            String dateEndEventText = item.get("date_end");
            String dateStartEventText = item.get("date_start");

            // Dates are yyyy-MM-dd text, whose order is the date order. The range ends are written
            // the same way, so an event is kept when it touches any day of the range, its first
            // and last day included, whatever the time of day held in date_start and date_end.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // With a range from the 10th to the 20th of one month, an event from the 5th to the
            // 12th passes both tests and is kept, while one ending on the 9th fails the second
            // test.
            if (dateStartEventText.compareTo(sdf.format(date_end.getTime())) <= 0
                    && dateEndEventText.compareTo(sdf.format(date_start.getTime())) >= 0) {
                listReturn.add(item);
            }

        }

        return listReturn;

    }

    /**
     * Hides the keyboard whenever the drawer opens, after the base handling.
     */
    @Override
    public void onDrawerOpen() {
        super.onDrawerOpen();

        // hide keyboard
        enableKeyboard(false, search_edit_text);
    }
}
