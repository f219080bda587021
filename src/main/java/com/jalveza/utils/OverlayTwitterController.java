/*
 * Shows a feed of posts as one line of text. update downloads a JSON array into a cache file;
 * parseJson turns each entry into "@screen_name text", joins the entries and posts the result to
 * the TextView that getView creates. getView must run before update, because parsing writes to
 * textView. Parsing runs on worker threads, and the text is set on the view's thread through post.
 */
package com.jalveza.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.ellevio.lib.FileDownloader;
import ch.ellevio.lib.IOHelper;

import com.jalveza.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverlayTwitterController {

    public final String FEED_URL = "http://feed.example/twitter/timeline.php?limit=3";
    private ArrayList<String> tweets;
    private File feedFile;

    private Activity activity;
    private TextView textView;

    public OverlayTwitterController(Activity context){
        tweets = new ArrayList<String>();
        this.activity = context;
        // Shared by the download and both parse paths, and can outlive this object, so earlier
        // content can be shown at once.
        this.feedFile = new File(context.getCacheDir(), "twitterfeed");
    }

    public View getView(){
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.overlay_twitter, null);
        textView = (TextView) container.findViewById(R.id.twitter_text);
        return container;
    }

    private class FeedDownloader extends FileDownloader{
        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
            new Thread(){
                @Override
                public void run() {
                    try {
                        parseJson(new JSONArray(IOHelper.openFile(feedFile)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }

    /**
     * Synchronized because the cached parse and the post-download parse can overlap and both
     * rebuild tweets.
     */
    private synchronized void parseJson(JSONArray json){
        tweets.clear();
        try {
            // A malformed entry ends the loop; entries read before it are still shown.
            for(int i = 0; i< json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                String tweet = "@" + item.getJSONObject("user").getString("screen_name") + " ";
                tweet += item.getString("text");
                tweets.add(tweet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String feedText = "";
        for(String item : tweets){
            // Each entry gets the separator, so two entries give "@a x - @b y - ".
            feedText += item + " - ";
        }
        final String shownText = feedText;
        textView.post(new Runnable() {
            @Override
            public void run() {
                textView.setText(shownText);
                textView.setSelected(true);
            }
        });


    }

    public void update(){
        HashMap<URL, File> fileDownload = new HashMap<URL, File>();
        try {
            // A malformed URL leaves the map empty, but the download task still runs.
            fileDownload.put(new URL(FEED_URL), feedFile);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        new FeedDownloader().execute(fileDownload);

        // Shows the cached feed right away while the fresh download is pending.
        if(feedFile.exists()){
            new Thread(){
                @Override
                public void run() {
                    try {
                        parseJson(new JSONArray(IOHelper.openFile(feedFile)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
}
