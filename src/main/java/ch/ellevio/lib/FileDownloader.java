/*
 * Downloads each URL in a map to its paired local file on a background thread, as an Android
 * AsyncTask that reports progress as a percentage and returns a Boolean. For each entry it creates
 * the target file and its parent folders, streams the body in 1 KB chunks, publishes progress when
 * the server reports a length, and removes the entry from the caller's map once it is written. An
 * unknown host fails only that entry, and the loop goes on; any other exception ends the loop.
 */
package ch.ellevio.lib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileDownloader extends AsyncTask<HashMap<URL, File>, Integer, Boolean>{

	@SuppressWarnings("rawtypes")
	protected Boolean doInBackground(HashMap<URL, File>... params) {
			
		// Raw iterator over the first map passed to execute; its remove() deletes entries from
		// that same map, so after the task the caller's map holds only the entries not yet
		// downloaded.
		Iterator it = params[0].entrySet().iterator();
		
		InputStream input = null;
        OutputStream output = null; 
        // Overwritten for each entry, so the result reports only the last entry processed; an
        // exception that stops the loop makes it false.
        boolean returnValue = false;
        
        try {
        	while (it.hasNext()) {
        		Map.Entry<URL, File> pairs = (Map.Entry<URL, File>)it.next();
        		URL urldownload = pairs.getKey();
                
                File fileDownload = pairs.getValue();
                // Each File needs a parent path: getParentFile() on a bare name gives null, the
                // call throws, and the outer catch returns false.
                fileDownload.getParentFile().mkdirs();
                fileDownload.createNewFile();
                 
                URLConnection connection = urldownload.openConnection();
            
                try {
	                connection.connect();
	                
	                // this will be useful so that you can show a typical 0-100% progress bar
	                int fileLength = connection.getContentLength();
	                
	                byte data[] = new byte[1024];
	                long total = 0;
	                int count;
	                
	                // The length above comes from the connection, while the bytes are read through
	                // a separate stream opened on the URL.
	                input = new BufferedInputStream(urldownload.openStream());
	                output = new FileOutputStream(fileDownload);
	                
	                while ((count = input.read(data)) != -1) {
	                	total += count;
	                	
	                	if (fileLength > 0) // -1 when the server sends no length
	                		publishProgress((int) (total * 100 / fileLength));
	                	output.write(data, 0, count);
	                }
	                
	                // removing the downloaded urlDownload from the Hashmap
	                it.remove();
	                
	                output.flush();
	                output.close();
	                input.close();
	                
	                Log.d("TEMPLATE", "File Downloader : " + pairs.getKey() + " .. OK ");
	                
	                returnValue = true;
                } catch(UnknownHostException e) {
                	e.printStackTrace();
                	
                	Log.d("TEMPLATE", "File Downloader : " + pairs.getKey() + " .. KO ");
                	
                	returnValue = false;
                }
        	}
	     } catch(Exception e) {
	    	 e.printStackTrace();
	    	 
	    	 returnValue = false;
	     } finally {
	    	 // Closes whichever streams were last assigned, which covers a failure that left them
	    	 // open partway through a copy.
	    	 try {
	            if (output != null) {
	            	output.flush();
	            	output.close();
	            }
	            
	            if (input != null) {
	            	input.close();
	            }
	    	 } catch (IOException ignored) {
	    		 	ignored.printStackTrace();
	    	 }
	     }
        
		return returnValue;
	}
}
