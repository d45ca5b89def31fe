/*
 * Builds MainActivity and checks that the first view inside the first child of the content frame
 * shows the app name.
 */
package com.selvitia.android;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsItsLayout() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// This depends on the layout's root being a ViewGroup whose first child is a TextView.
		// Reordering the layout breaks the cast.
		TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name), title.getText().toString());
	}
}
