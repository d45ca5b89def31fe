/*
 * Lets a store clerk sign in with a store number, clerk number and password, which are checked
 * against a remote authenticate endpoint through getURL. The login button and credentials saved on
 * resume both build the same query URL. In both cases the activity sets itself as the getURL
 * delegate and runs the request in the background. processFinish then receives the response text
 * on the UI thread and hides the processing overlay. It either shows an error dialog or stores the
 * credentials in the "RRHH" preferences and opens MainActivity.
 */
package com.selvitia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements AsyncResponse {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}
	
	@Override
	public void onResume() {
		//CHECK IF DETAILS HAVE BEEN ENTERED BEFORE, IF THEY HAVE SKIP LOGIN
		SharedPreferences prefs = getSharedPreferences("RRHH", Context.MODE_PRIVATE);
		
		// All three keys must exist; with only some of them saved, no request is sent and the
		// login form stays on screen.
		if (prefs.contains("StoreId") && prefs.contains("ClerkId") && prefs.contains("Password")) {
			getURL url_getter = new getURL();
			url_getter.delegate = this;
			// No processing overlay is shown on this path, although processFinish still hides it.
			url_getter.execute("http://widget.rewards-service.example/api-2.php?method=authenticate&clerk_id=" + Uri.encode(prefs.getString("ClerkId", "")) + "&store_id=" + Uri.encode(prefs.getString("StoreId", "")) + "&password=" + Uri.encode(prefs.getString("Password", "")));
		}
		
		super.onResume();
	}
	
	public void loginMethod(View v) {
	    EditText store_id = findViewById(R.id.loginStoreNumber);
	    EditText clerk_id = findViewById(R.id.loginClerkNumber);
	    EditText password = findViewById(R.id.loginPassword);
	   
	    // Any empty field shows an alert and sends nothing; whitespace alone counts as filled.
	    if (store_id.getText().toString().length() == 0 || clerk_id.getText().toString().length() == 0 || password.getText().toString().length() == 0) {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	alertDialog.setTitle("Error")
	    	.setMessage("All fields are required")
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
   	   			}
	    	});
	    	AlertDialog alert = alertDialog.create();
	    	alert.show();
	    }
	    else {
		    showProcessingDialog();
		    
		    getURL url_getter = new getURL();
		    url_getter.delegate = this;
		    // Uri.encode escapes each value, so a password such as "a&b" cannot split into a
		    // separate query parameter.
		    url_getter.execute("http://widget.rewards-service.example/api-2.php?method=authenticate&clerk_id=" + Uri.encode(clerk_id.getText().toString()) + "&store_id=" + Uri.encode(store_id.getText().toString()) + "&password=" + Uri.encode(password.getText().toString()));
	    }
	}
	
	public void processFinish(String output){
		try {
		hideProcessingDialog();
		// getURL returns an empty response on any failure, and that makes this constructor throw,
		// so network errors reach the catch branch. A missing status key throws the same way.
		JSONObject myJSON = new JSONObject(output);
			// Only the exact string "bad" counts as a rejection; any other status value is treated
			// as success.
			if (myJSON.get("status").equals("bad")) {
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    		alertDialog.setTitle("Error")
	    		.setMessage("Invalid Login Credentials")
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.cancel();
	    			}
	    		});
	    		AlertDialog alert = alertDialog.create();
	    		alert.show();
			} else {
				SharedPreferences prefs = getSharedPreferences("RRHH", Context.MODE_PRIVATE);
				// Credentials are written only when one of the four keys is missing. The values
				// come from the form fields, not from the request URL.
				if (!prefs.contains("StoreId") || !prefs.contains("ClerkId") || !prefs.contains("Password") || !prefs.contains("RegisterCardNumber")) {
					SharedPreferences.Editor prefs_editor = prefs.edit();
					prefs_editor.putBoolean("RegisterCardNumber", false);
					prefs_editor.putString("StoreId", ((EditText)findViewById(R.id.loginStoreNumber)).getText().toString());
					prefs_editor.putString("ClerkId", ((EditText)findViewById(R.id.loginClerkNumber)).getText().toString());
					prefs_editor.putString("Password", ((EditText)findViewById(R.id.loginPassword)).getText().toString());
					prefs_editor.commit();
				}
				Intent newIntent = new Intent(this, MainActivity.class);
			    startActivity(newIntent);
				// finish removes the login screen from the back stack, so Back does not return to
				// it.
				finish();
			}
		} catch (JSONException e) {
    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    		alertDialog.setTitle("Error")
    		.setMessage("Error connecting.  Please check your connection and try again.")
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		AlertDialog alert = alertDialog.create();
    		alert.show();
		}
	}
	
	public void showProcessingDialog() {
	  LinearLayout processingDialog = findViewById(R.id.processingDialog);
	  processingDialog.setVisibility(View.VISIBLE);
	  View v = getCurrentFocus();
	  // The keyboard is dismissed only when an EditText holds focus; otherwise nothing happens.
	  if (v instanceof EditText) {
		  hideKeyboard((EditText)v);
	  }
	}
	
	public void hideKeyboard(EditText et) {
	  InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	  imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	public void hideProcessingDialog() {
		LinearLayout processingDialog = findViewById(R.id.processingDialog);
		processingDialog.setVisibility(View.GONE);
	}
}
