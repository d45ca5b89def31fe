/*
 * Fetches a URL with an HTTP GET off the UI thread and passes the body text to the delegate's
 * processFinish.
 */
package com.selvitia.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class getURL extends AsyncTask<String, Void, String> {
	
	/**
	 * Must be set before execute, because onPostExecute calls it unconditionally.
	 */
	public AsyncResponse delegate=null;

	@Override
	protected String doInBackground(String... urls) {
		String response = "";
	    DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
	    String requestUrl = urls[0];
		// A random value makes every request URL differ, so no cached reply is reused;
		// "api-2.php?method=authenticate" already has '?', so "&rand=0.37..." is appended.
		if (urls[0].indexOf('?') > -1) {
			requestUrl += "&rand=" + Math.random();
		} else {
			requestUrl += "?rand=" + Math.random();
		}

	    HttpGet httpGet = new HttpGet(requestUrl);
	    try {
	        HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
	        InputStream content = httpResponse.getEntity().getContent();

	        BufferedReader buffer = new BufferedReader( new InputStreamReader(content));
	        String s = "";
	        while ((s = buffer.readLine()) != null) {
	            // Lines are joined with no separator between them.
	            response += s;
	        }

	    } catch (Exception e) {
	        // Any failure yields an empty string instead of an exception.
	        response = "";
	    }
	    defaultHttpClient.getConnectionManager().shutdown();
	    return response;
	}
	
	@Override
	protected void onPostExecute(String result) {
		delegate.processFinish(result); 
	}
}
