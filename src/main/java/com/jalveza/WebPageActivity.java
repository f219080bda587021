/*
 * Activity form of the same web screen. onCreate reads the title and address from the launching
 * intent's extras and shows the title. It then either shows a no-connection dialog or sets up a
 * WebView with JavaScript and zoom and loads the normalised address into it.
 */
package com.jalveza;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalveza.utils.AppStatus;

public class WebPageActivity extends Activity {

	// Intent value transmitted
	public static final String INTENT_TITLE    = "title-web";
	public static final String INTENT_URL      = "url-web";
	
	private String title;
	private String url;

	/** Life cycle **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_page);
		
		// Unlike the fragment, no default is applied here; a missing extra stays null until
		// convertToURL handles it.
		title = getIntent().getExtras().getString(INTENT_TITLE);
		url   = getIntent().getExtras().getString(INTENT_URL);
		
		((TextView) findViewById(R.id.fragment_title)).setText(title);
		
		if (!AppStatus.getInstance(this).isOnline(this)) {
	        AppStatus.getInstance(this).showAlertDialog();
	    }
		else {
			String urlConverted = convertToURL(url);
			
	        WebView web_view=(WebView) findViewById(R.id.web_view);
	        web_view.setWebViewClient(new CustomWebViewClient());
	        web_view.getSettings().setJavaScriptEnabled(true);
	        web_view.getSettings().setBuiltInZoomControls(true);
	        web_view.getSettings().setSupportZoom(true);  
	        web_view.getSettings().setUseWideViewPort(true);
	        web_view.getSettings().setLoadWithOverviewMode(true);        
	        
	        web_view.setPadding(0, 0, 0, 0);
	        web_view.loadUrl(urlConverted);
		}

	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {    
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("WebPage", "Is on Landscape");
		}
		else {
			Log.i("WebPage", "Is on Portrait");
		}
	}
	
	public String convertToURL(String url){
		if (url == null){
			url = "";
		}
		else if (url.equalsIgnoreCase("")) {
			url = "";
		}
		
		else {
			String http_protocol = "http://";
			if (!url.startsWith(http_protocol)){
				url = http_protocol + url;
			}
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
	        // Each clicked link is loaded in this same WebView, and true tells the WebView the
	        // load is already handled.
	        view.loadUrl(url);  
	        return true;
	    }
	}
	
}
