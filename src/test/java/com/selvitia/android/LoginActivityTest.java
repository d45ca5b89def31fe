package com.selvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import service.RewardsService;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private RewardsService service;

	@Before
	public void startService() throws Exception {
		// getURL's request then runs at once, and its answer waits on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = new RewardsService();
	}

	@After
	public void stopService() {
		// The null check is needed because unreachableServiceShowsConnectionError stops and clears
		// the service itself, so it isn't stopped twice.
		if (service != null) service.stop();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("RRHH", Context.MODE_PRIVATE);
	}

	private static LoginActivity login(String store, String clerk, String password) {
		// setup() runs create, start, resume and visible, so any request the activity makes on
		// resume has already been queued.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.loginStoreNumber)).setText(store);
		((EditText) activity.findViewById(R.id.loginClerkNumber)).setText(clerk);
		((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
		ArrayList<View> buttons = new ArrayList<>();
		// The button is found by its text, so renaming the label breaks the lookup. get(0) takes
		// the first view whose text contains "Login".
		activity.getWindow().getDecorView().findViewsWithText(buttons, "Login", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		// Without this idle, the task's result would still be waiting on the paused looper and no
		// dialog or activity change would be visible yet.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String dialogMessage() {
		// Only meaningful after a dialog has been shown, since the latest dialog is empty until
		// then.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emptyFieldIsRefusedBeforeAnyRequest() {
		LoginActivity activity = login("100", "7", "");
		assertEquals("All fields are required", dialogMessage());
		// processingDialog must end up GONE even though no request was sent.
		assertEquals(View.GONE, activity.findViewById(R.id.processingDialog).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void goodCredentialsOpenMainAndAreSaved() {
		LoginActivity activity = login("100", "7", "counter7");
		// After a good answer the next started activity must be MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(View.GONE, activity.findViewById(R.id.processingDialog).getVisibility());
		assertEquals("100", prefs().getString("StoreId", null));
		assertEquals("7", prefs().getString("ClerkId", null));
		assertEquals("counter7", prefs().getString("Password", null));
		// The default here is true, so this passes only if false was actually stored.
		assertFalse(prefs().getBoolean("RegisterCardNumber", true));
		// the cache-busting parameter goes with the request
		assertTrue(service.lastQuery.contains("&rand="));
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity activity = login("100", "7", "counter8");
		assertEquals("Invalid Login Credentials", dialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// A refused login stores nothing, not even the store number.
		assertFalse(prefs().contains("StoreId"));
	}

	@Test
	public void unreachableServiceShowsConnectionError() throws Exception {
		// Stopping the server leaves nothing listening on port 80 for the first attempt, and frees
		// the port for cutOff below.
		service.stop();
		service = null;
		LoginActivity activity = login("100", "7", "counter7");
		assertEquals("Error connecting.  Please check your connection and try again.", dialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// an answer cut off by a dropped connection is no answer either
		HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		cutOff.createContext("/", exchange -> {
			// Declares a 100-byte body but writes only 18 bytes before closing, so the client
			// reads a stream that ends early.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write("{\"status\":\"good\"}\n".getBytes());
			exchange.close();
		});
		cutOff.start();
		try {
			// Without the reset, the first attempt's dialog would still count as latest and the
			// check could pass even if no new dialog appeared.
			ShadowAlertDialog.reset();
			activity = login("100", "7", "counter7");
			assertEquals("Error connecting.  Please check your connection and try again.", dialogMessage());
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			// Stopping in finally frees port 80 even when an assertion fails, so the next test's
			// RewardsService can still bind.
			cutOff.stop(0);
		}
	}

	@Test
	public void savedCredentialsLogInOnResume() {
		// commit writes synchronously, so the values are in place before the activity is built.
		// Clerk 8 with counter8 must be an accepted account here, unlike clerk 7 with counter8.
		prefs().edit().putString("StoreId", "100").putString("ClerkId", "8").putString("Password", "counter8").putBoolean("RegisterCardNumber", true).commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The request starts on resume without a click, and idling delivers its answer.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
		// the empty fields don't overwrite what was saved
		assertEquals("counter8", prefs().getString("Password", null));
		assertTrue(prefs().getBoolean("RegisterCardNumber", false));
	}
}
