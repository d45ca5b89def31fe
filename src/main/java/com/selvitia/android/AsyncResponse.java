/*
 * Callback contract through which a background request returns its text result.
 */
package com.selvitia.android;

public interface AsyncResponse {
	//processFinish is implemented in the activity
	//getURL passes the response body to processFinish once the background task is done
	void processFinish(String output);
}
