/*
 * Hosts the app's content fragments in one container and runs a left navigation drawer over them.
 * The drawer lists bookmarked resorts, loaded from the local database, followed by a fixed menu
 * built from resource arrays. A tap in the drawer does not switch screens at once: it stores a
 * pending fragment and closes the drawer, and the drawer-closed listener then clears the back
 * stack and shows that fragment. Edit mode on the bookmark header selects bookmarks, deletes them
 * from the database, animates their rows out and prunes the in-memory list in the dismiss
 * callback.
 */
package com.jalveza;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.jalveza.object.BookmarkItem;
import com.jalveza.object.MenuItem;
import com.jalveza.utils.DrawerBookmarkAdapter;
import com.jalveza.utils.DrawerMenuAdapter;
import com.jalveza.utils.FragmentUtils;
import com.jalveza.webservice.BookmarkUtils;
import com.jalveza.webservice.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DrawerActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// GA
	private final String GA_LOCAL_TAG = "Slide Menu";
	private Tracker tracker;

	private RelativeLayout actionBoutonContainer;
	private LinearLayout leftDrawer;

	private DrawerLayout drawerLayout;
	private BaseAdapter bookmarkAdapter;
	private ListView drawerList;
	private Button editButton;

	private String languageCode;
	private DbHelper dbHelper;
	private AnimateDismissAdapter dissAdapter;

	private final static int ANIMATION_DURATION = 100;
	private Animation fadeIn;
	private Animation fadeOut;

	private LinearLayout fragmentContainer;

	private ArrayList<BookmarkItem> bookmarkedList = new ArrayList<BookmarkItem>();
	/**
	 * Bookmarks marked for deletion, keyed by their index in the bookmark adapter, which is one
	 * less than their drawer row position because of the header row.
	 */
	private HashMap<Integer, BookmarkItem> bookmarkToDelete = new HashMap<Integer, BookmarkItem>();

	private MergeAdapter mergeAdapter;
	/**
	 * Pending navigation target set by onItemClick and consumed by onDrawerClosed, which clears
	 * both fields afterwards.
	 */
	private JalvezaFragment mNextFragment;
	private boolean showNextFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init UI
		boolean isOnLandscape = false;
		// The orientation picks the layout, and only the portrait branch later wires the drawer
		// button and header logo.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("MapJalveza", "Is on Landscape");
			setContentView(R.layout.activity_drawer_landscape);
			isOnLandscape = true;
		} else {
			Log.i("MapJalveza", "Is on Portrait");
			setContentView(R.layout.activity_drawer);
		}
		fragmentContainer = (LinearLayout) findViewById(R.id.contentContainer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		actionBoutonContainer = (RelativeLayout) findViewById(R.id.actionBoutonContainer);
		drawerList = (ListView) findViewById(R.id.list_drawer);

		languageCode = Language.get2LetterCode();

		dbHelper = new DbHelper(getApplicationContext());

		initDrawer();

		drawerLayout.setScrimColor(Color.TRANSPARENT);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

		if (!isOnLandscape) {
			ImageButton drawerButton = (ImageButton) findViewById(R.id.btn_drawer);
			drawerButton.setOnClickListener(this);

			ImageView headerLogo = (ImageView) findViewById(R.id.header_logo);
			headerLogo.setOnClickListener(this);
		}

		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(ANIMATION_DURATION);

		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(ANIMATION_DURATION);

		tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");

		// Fragment
		int fragmentIndex = getIntent().getIntExtra("intent-categ-index", 0);
		Fragment fragment = getFragmentFromIndex(fragmentIndex);

		// A recreated activity, e.g. after a rotation, has its fragments and back stack restored
		// from the saved state.
		if (savedInstanceState != null)
			return;

		// A notification that carries a resort id opens that resort's details in place of the
		// indexed screen.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification_station")) {
			String resortId = getIntent().getExtras().getString("notification_station");
			openResortFromNotification(resortId);

		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			ft.replace(R.id.contentContainer, fragment);
			ft.commit();
		}
	}

	/**
	 * Maps 0 to 8 onto the screens, with Bookmarks at 2, and any other value falls back to
	 * Resorts. The drawer menu in onItemClick uses its own numbering, which has no Bookmarks
	 * entry.
	 */
	private Fragment getFragmentFromIndex(int index) {
		JalvezaFragment fragment;
		switch (index) {
		case 0:
			fragment = new Resorts();
			break;
		case 1:
			fragment = new MapJalveza();
			break;
		case 2:
			fragment = new Bookmarks();
			break;
		case 3:
			fragment = new Activities();
			break;
		case 4:
			fragment = new Highlights();
			break;
		case 5:
			fragment = new Events();
			break;
		case 6:
			fragment = new Offers();
			break;
		case 7:
			fragment = new Emergency();
			break;
		case 8:
			fragment = new SocialMedia();
			break;
		default:
			fragment = new Resorts();
			break;
		}
		return fragment;
	}

	/**
	 * Adds the next fragment and only hides the current one, so the current one keeps its state.
	 * The back stack entry lets Back undo the add and show it again. The action button container
	 * is emptied first so the next fragment starts with no buttons.
	 */
	public void nextFragment(JalvezaFragment currentFrag, JalvezaFragment nextFrag) {
		if (actionBoutonContainer != null) {
			actionBoutonContainer.removeAllViews();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.add(R.id.contentContainer, nextFrag);
		ft.hide(currentFrag);
		ft.commit();
	}

	/**
	 * Starts a fresh navigation root: every back stack entry is popped, the fragment left in the
	 * container is removed, and the new one is added without a back stack entry.
	 */
	public void restartNavigation(JalvezaFragment newFragment) {
		clearBackStack();
		actionBoutonContainer.removeAllViews();

		// remove the current fragment before adding the new one
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(getSupportFragmentManager().findFragmentById(R.id.contentContainer));
		ft.commit();

		FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
		ft2.add(R.id.contentContainer, newFragment);
		ft2.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.editButton:
			// Leaving edit mode with a selection starts the deletion. In that case the choice mode
			// is reset by the dismiss callback after the animation, not here.
			if (editButton.isSelected()) {
				editButton.setSelected(false);
				editButton.setText(getString(R.string.drawer_edit));
				if (bookmarkToDelete.size() > 0) {
					deleteBookmark(bookmarkToDelete);
				} else {
					drawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);
				}

			} else {
				editButton.setSelected(true);
				editButton.setText(getString(R.string.drawer_delete));
				drawerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
			break;

		case R.id.btn_drawer:
			if (!drawerLayout.isDrawerOpen(leftDrawer)) {
				drawerLayout.openDrawer(leftDrawer);
			} else {
				drawerLayout.closeDrawer(leftDrawer);
			}
			break;

		case R.id.header_logo:
			finish();
			break;
		}
	}

	/**
	 * Drawer rows in order: the bookmark header at 0, one row per bookmark, the home header, then
	 * the menu items. onItemClick relies on this order to turn positions into items.
	 */
	private void initDrawer() {

		drawerLayout.setDrawerListener(new DrawerEvent());

		mergeAdapter = new MergeAdapter();

		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.drawer_list_header_bookmark, drawerList, false);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(getString(R.string.menu_bookmarks));

		editButton = (Button) v.findViewById(R.id.editButton);
		editButton.setOnClickListener(this);

		mergeAdapter.addView(v);

		bookmarkAdapter = getBookmarkedAdapter();
		mergeAdapter.addAdapter(bookmarkAdapter);

		View v2 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.drawer_list_header, drawerList, false);
		TextView title2 = (TextView) v2.findViewById(R.id.title);
		title2.setText(getString(R.string.menu_home));
		mergeAdapter.addView(v2);

		ArrayList<MenuItem> menu = createMenu();

		DrawerMenuAdapter menuAdapter = new DrawerMenuAdapter(getApplicationContext(), R.layout.activities, menu);
		mergeAdapter.addAdapter(menuAdapter);

		drawerList.setAdapter(mergeAdapter);

		drawerList.setOnItemClickListener(this);
	}

	/**
	 * Wraps the bookmark adapter so deleted rows can be animated out. The callback runs after the
	 * dismiss animation: it drops the selected items from bookmarkedList, clears the selection,
	 * leaves multiple-choice mode and re-sets the merge adapter so the list is rebuilt from the
	 * shortened data.
	 */
	private BaseAdapter getBookmarkedAdapter() {
		updateBookMark();
		DrawerBookmarkAdapter adapter = new DrawerBookmarkAdapter(getApplicationContext(), R.layout.activities, bookmarkedList);

		dissAdapter = new AnimateDismissAdapter(adapter, new OnDismissCallback() {
			@Override
			public void onDismiss(final AbsListView listView, final int[] reverseSortedPositions) {

				Iterator<Map.Entry<Integer, BookmarkItem>> it = bookmarkToDelete.entrySet().iterator();
				dbHelper = new DbHelper(getApplicationContext());
				while (it.hasNext()) {
					bookmarkedList.remove(it.next().getValue());
				}

				bookmarkToDelete.clear();
				drawerList.clearChoices();
				drawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);
				drawerList.setAdapter(mergeAdapter);

			}
		});
		dissAdapter.setAbsListView(drawerList);

		return dissAdapter;
	}

	/**
	 * Refills bookmarkedList in place instead of replacing it, so it stays the same list object
	 * that was handed to the bookmark adapter. An empty query result leaves an empty list.
	 */
	private void updateBookMark() {
		ArrayList<HashMap<String, String>> resorts_list = getBookMarkedStation();

		bookmarkedList.clear();
		for (HashMap<String, String> item : resorts_list) {
			bookmarkedList.add(new BookmarkItem(item.get("resort_id"), item.get("name")));
		}
	}

	/**
	 * A fresh helper is opened per query and closed before the list is returned. The result holds
	 * only resorts bookmarked for the current language code.
	 */
	private ArrayList<HashMap<String, String>> getBookMarkedStation() {
		dbHelper = new DbHelper(getApplicationContext());
		ArrayList<HashMap<String, String>> list = dbHelper.getBookmarkedResorts(languageCode);
		dbHelper.close();
		return list;
	}

	/**
	 * Icons and titles are paired by index, so the title array must be at least as long as the
	 * icon array. The typed array is recycled once the drawables have been read.
	 */
	private ArrayList<MenuItem> createMenu() {
		ArrayList<MenuItem> array = new ArrayList<MenuItem>();

		TypedArray drawable = getResources().obtainTypedArray(R.array.drawer_list_logo);
		String[] title = getResources().getStringArray(R.array.drawer_list_title);

		for (int i = 0; i < drawable.length(); i++) {
			array.add(new MenuItem(drawable.getDrawable(i), title[i]));
		}
		drawable.recycle();
		return array;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Skips the bookmark header, the bookmarks and the home header. With 3 bookmarks the
		// offset is 5, so drawer position 6 is menu entry 1, MapJalveza.
		int menuOffset = bookmarkAdapter.getCount() + 2;

		if (position >= 1 && position < menuOffset) {

			BookmarkItem item = (BookmarkItem) bookmarkAdapter.getItem(position - 1);
			// In edit mode a tap toggles the bookmark's selection and its entry in
			// bookmarkToDelete. A second tap on the same row removes the entry by the same key.
			if (editButton.isSelected()) {
				if (item.isSelected()) {
					item.setSelected(false);
					bookmarkToDelete.remove(position - 1);
				} else {
					item.setSelected(true);
					bookmarkToDelete.put(position - 1, item);
				}

			} else {
				// The resort id is stored as a string, so a non-numeric id throws
				// NumberFormatException here.
				int resort_id = Integer.parseInt(item.getResortId());
				Bundle bundle = new Bundle();
				bundle.putString("sorting_criteria", "name asc");
				bundle.putInt("resort_id", resort_id);
				bundle.putBoolean("show_bookmark", true);
				ResortDetailsPager detail = new ResortDetailsPager();
				detail.setArguments(bundle);
				mNextFragment = detail;
				showNextFragment = true;
				
			}
		} else if (position >= menuOffset) {

			switch (position - menuOffset) {
			case 0:
				mNextFragment = new Resorts();
				break;
			case 1:
				mNextFragment = new MapJalveza();
				break;
			case 2:
				mNextFragment = new Activities();
				break;
			case 3:
				mNextFragment = new Highlights();
				break;
			case 4:
				mNextFragment = new Events();
				break;
			case 5:
				mNextFragment = new Offers();
				break;
			case 6:
				mNextFragment = new Emergency();
				break;
			case 7:
				mNextFragment = new SocialMedia();
				break;
			default:
				mNextFragment = new Resorts();
				break;
			}
			showNextFragment = true;
		}
		// Closing the drawer triggers onDrawerClosed, which performs the stored navigation. Taps
		// in edit mode never set the flag, so the drawer stays open.
		if (showNextFragment) {
			drawerLayout.closeDrawer(leftDrawer);
		}
	}

	/**
	 * Keeps the content fragment and the action buttons in step with the drawer.
	 */
	private class DrawerEvent implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerClosed(View drawerView) {

			fadeActionitem(true);
			if (showNextFragment) {
				restartNavigation(mNextFragment);
				mNextFragment = null;
				showNextFragment = false;
			}
			// Runs even when no navigation is pending, so the visible fragment is always told that
			// the drawer closed.
			JalvezaFragment fragment = (JalvezaFragment) getSupportFragmentManager().findFragmentById(R.id.contentContainer);
			// Every fragment placed in contentContainer must be a JalvezaFragment, or this cast
			// throws.
			fragment.onDrawerClose();
		}

		@Override
		public void onDrawerOpened(View drawerView) {

			fadeActionitem(false);
			// Bookmarks are reloaded on each opening, so ones added elsewhere appear without
			// rebuilding the drawer.
			updateBookMark();
			dissAdapter.notifyDataSetChanged();

			JalvezaFragment fragment = (JalvezaFragment) getSupportFragmentManager().findFragmentById(R.id.contentContainer);
			fragment.onDrawerOpen();

			tracker.set("&cd", GA_LOCAL_TAG);
			tracker.send(MapBuilder.createAppView().build());

		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}

	}

	/**
	 * The database rows are deleted first. The map keys are shifted by one for the header row, so
	 * selected bookmark index 0 animates drawer row 1. The in-memory list is pruned later, in the
	 * dismiss callback.
	 */
	private void deleteBookmark(HashMap<Integer, BookmarkItem> list) {

		dbHelper = new DbHelper(getApplicationContext());

		ArrayList<Integer> itemToAnimate = new ArrayList<Integer>();

		// Delete bookmark to db
		Iterator<Map.Entry<Integer, BookmarkItem>> it = list.entrySet().iterator();
		dbHelper = new DbHelper(getApplicationContext());
		while (it.hasNext()) {
			Map.Entry<Integer, BookmarkItem> item = it.next();
			dbHelper.removeResortFromBookmarks(languageCode, Integer.parseInt(item.getValue().getResortId()));
			// Each deletion is sent as its own screen view carrying the bookmark title.
			itemToAnimate.add(item.getKey() + 1);
			tracker.set("&cd", "Remove favoris : " + item.getValue().getTitle());
			tracker.send(MapBuilder.createAppView().build());
		}
		dbHelper.close();

		// Animate delete
		dissAdapter.animateDismiss(itemToAnimate);

		BookmarkUtils utils = new BookmarkUtils(DrawerActivity.this);
		utils.sendBookmarkChange();
	}

	/**
	 * An alpha animation does not keep its end state, so the container's visibility is set when
	 * the animation ends. The listener on the shared animation is replaced on each call.
	 */
	private void fadeActionitem(final boolean visible) {
		Animation anim = visible ? fadeIn : fadeOut;
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				actionBoutonContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}

		});
		actionBoutonContainer.startAnimation(anim);
	}

	/**
	 * Hides the container and switches off fragment animations through the shared flag while every
	 * back stack entry is popped synchronously. Restoring the flag afterwards lets later
	 * transactions animate again.
	 */
	private void clearBackStack() {
		fragmentContainer.setVisibility(View.INVISIBLE);
		FragmentUtils.sDisableFragmentAnimations = true;
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentUtils.sDisableFragmentAnimations = false;
		fragmentContainer.setVisibility(View.VISIBLE);

	}

	/**
	 * The details screen is added with no back stack entry, so it becomes the root of navigation.
	 */
	private void openResortFromNotification(String resortID) {
		// send to station
		Bundle bundle = new Bundle();
		bundle.putString("sorting_criteria", "name asc");
		bundle.putInt("resort_id", Integer.parseInt(resortID));
		bundle.putString("ga_tag", GA_LOCAL_TAG);
		ResortDetailsPager detail = new ResortDetailsPager();
		detail.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.add(R.id.contentContainer, detail);
		ft.commit();
	}

}
