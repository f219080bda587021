/*
 * Shows a Twitter overlay panel above a list of social links. The list is built from three
 * parallel arrays of titles, addresses and icons. Tapping a row or the Twitter panel records an
 * analytics screen view named after the link. It then opens a WebPage fragment with the link's
 * title and address through DrawerActivity.nextFragment.
 */
package com.jalveza;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalveza.utils.OverlayTwitterController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialMedia extends JalvezaFragment implements
		OnItemClickListener, OnClickListener {

	private static final String TWITTER_TITLE = "Twitter";
	private static final String TWITTER_URL = "http://twitter.com/exampleregion";
	/**
	 * The title, address and icon arrays are parallel by index. The row loop uses
	 * socialTitle.length, and onItemClick indexes socialTitle and socialURL by position, so all
	 * three arrays must keep the same length and order.
	 */
	private static final String[] socialTitle = { "Facebook", "Youtube",
			"Google+", "Flickr", "Jalveza Terroir" };
	private static final String[] socialURL = {
			"http://www.facebook.com/exampleregion",
			"http://www.youtube.com/exampleregion",
			"http://plus.google.com/EXAMPLE_PROFILE_ID/posts",
			"http://m.flickr.com/#/photos/exampleregion/",
			"http://regional-products.example/" };
	private static final int[] socialPicture = { R.drawable.icon_facebook,
			R.drawable.icon_youtube, R.drawable.icon_google,
			R.drawable.icon_flickr, R.drawable.icon_terroir };

	public Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// At creation the screen name is set to the menu_emergency string and no view is sent.
		// openWebPage later replaces the screen name with the link title before sending.
		tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(
				Jalveza.GA_UA_NUMBER);
		tracker.set(Fields.SCREEN_NAME, getString(R.string.menu_emergency));

	};

	/**
	 * This screen adds nothing to the shared header container.
	 */
	@Override
	protected void onCreateHeaderMenu(LayoutInflater inflater,
			ViewGroup container) {
		// doesn't contains any menu
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View v = inflater.inflate(R.layout.social, container, false);

		LinearLayout twitterContainer = (LinearLayout) v
				.findViewById(R.id.twitter_container);
		// The whole container is clickable and also hosts the overlay view added below.
		twitterContainer.setOnClickListener(this);

		// TWITTER
		OverlayTwitterController twitterController = new OverlayTwitterController(
				getActivity());
		twitterContainer.addView(twitterController.getView());
		// The overlay view is attached before update is called on it.
		twitterController.update();

		// LIST
		ListView listview = (ListView) v.findViewById(R.id.social_list);
		listview.setOnItemClickListener(this);

		// TITLE
		TextView header_tile = (TextView) v.findViewById(R.id.fragment_title);
		header_tile.setText(getString(R.string.menu_social));

		// ADAPTER
		String[] from = new String[] { "image", "titre" };
		// Keys map to view ids by position: "image" goes to social_logo and "titre" goes to
		// social_title. SimpleAdapter shows the Integer image value as an image resource.
		int[] to = new int[] { R.id.social_logo, R.id.social_title };

		// CRéATION DE LA HashMap
		List<HashMap<String, Object>> fillMaps = new ArrayList<HashMap<String, Object>>();

		// One map per index, in array order, so a row's position equals its array index.
		for (int i = 0; i < socialTitle.length; i++) {
			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("image", socialPicture[i]);
			hashmap.put("titre", socialTitle[i]);
			fillMaps.add(hashmap);
		}

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), fillMaps,
				R.layout.social_item, from, to);
		listview.setAdapter(adapter);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position indexes socialTitle and socialURL directly; for example, position 1 opens
		// the second title and address.
		openWebPage(socialTitle[position],socialURL[position]);
	}

	/**
	 * The screen name is set to the link title and a view is sent before navigating. The bundle
	 * uses the same "title-web" and "url-web" keys that Resorts puts in its WebPageActivity
	 * intent.
	 */
	private void openWebPage(String title, String url) {
		tracker.set(Fields.SCREEN_NAME, title);
		tracker.send(MapBuilder.createAppView().build());
		Bundle bundle = new Bundle();
		bundle.putString("title-web", title);
		bundle.putString("url-web", url);
		WebPage web = new WebPage();
		web.setArguments(bundle);
		((DrawerActivity) getActivity()).nextFragment(SocialMedia.this, web);
	}

	@Override
	public void onClick(View v) {
		// Only the Twitter container is registered with this listener.
		switch (v.getId()) {
		case R.id.twitter_container:
			openWebPage(TWITTER_TITLE, TWITTER_URL);
			break;

		default:
			break;
		}
		
	}
}
