/*
 * Shows a titled web page inside a fragment. onCreate copies the title and address from the
 * fragment arguments. onCreateView puts the title in the header and, when the device is online,
 * loads the address into an embedded WebView that keeps every followed link inside itself. When
 * offline, only a dialog is shown and the WebView stays empty.
 */
package com.jalveza;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalveza.utils.AppStatus;

public class WebPage extends JalvezaFragment {

	// Intent value transmitted
	public static final String INTENT_TITLE    = "title-web";
	public static final String INTENT_URL      = "url-web";
	
	private String title;
	private String url;


	/** Life cycle **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // A missing argument becomes an empty string, so the later setText and startsWith calls
	    // never see null.
	    title = getArguments().getString(INTENT_TITLE) != null ? getArguments().getString(INTENT_TITLE) : "";
	    url   = getArguments().getString(INTENT_URL) != null ? getArguments().getString(INTENT_URL) : "";
	}
	
		
	@Override
	public void onConfigurationChanged (Configuration newConfig) {    
		// Reads the orientation from the current resources rather than from newConfig and only
		// logs it; nothing in the layout is rebuilt here.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("WebPage", "Is on Landscape");
		}
		else {
			Log.i("WebPage", "Is on Portrait");
		}
	}
	

	@Override
	protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.web_page, container, false);
		
		((TextView) v.findViewById(R.id.fragment_title)).setText(title);
		
		if (!AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
	        AppStatus.getInstance(getActivity()).showAlertDialog();
	    }
		else {
			String urlConverted = convertToURL(url);
			
	        WebView web_view=(WebView) v.findViewById(R.id.web_view);
	        web_view.setWebViewClient(new CustomWebViewClient());
	        web_view.getSettings().setJavaScriptEnabled(true);
	        web_view.getSettings().setBuiltInZoomControls(true);
	        web_view.getSettings().setSupportZoom(true);  
	        web_view.getSettings().setUseWideViewPort(true);
	        web_view.getSettings().setLoadWithOverviewMode(true);        
	        
	        web_view.setPadding(0, 0, 0, 0);
	        web_view.loadUrl(urlConverted);
		}

        return v;
	}
	
	public String convertToURL(String url){
		String http_protocol = "http://";
		if (!url.startsWith(http_protocol)){
			url = http_protocol + url;
		}
		return url;
	}
	
	/**
	 * Class to avoid open Chrome when the user click on a link
	 *
	 */
	private class CustomWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
	        // Returning true after loading in the same view stops the system from handing the link
	        // to another app.
	        view.loadUrl(url);  
	        return true;
	    }
	}
	
}
