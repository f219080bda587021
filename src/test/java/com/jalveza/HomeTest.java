/*
 * Drives Home through Screens: the season alert shown at start, the location permission request
 * and its granted answer, then each of the nine home buttons opening its section fragment inside
 * the drawer's content container. A second test stops the LocationListener singleton after the
 * permission is granted but before any start. setUp calls AppData.reset before each test.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.jalveza.utils.LocationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home's nine buttons, the season alert and the location permission answer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		AppData.reset();
	}

	@Test
	public void eachButtonOpensItsSectionAndThePermissionAnswerStartsLocation() throws Exception {
		Home home = Screens.home();

		// Today is after 1 May 2017: the season alert is shown.
		assertEquals(home.getString(R.string.alert_season_date),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// The request alone leaves the listener stopped; the check after the granted answer shows
		// that the answer is what starts it.
		assertFalse(LocationListener.getInstance(home).isStarted());
		// The shadow grant comes first, so the permission is already held when the result is
		// delivered, as it is on a device.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(LocationListener.getInstance(home).isStarted());

		// The two arrays are parallel: buttons[i] must open sections[i], so adding a home button
		// means adding its fragment class at the same index.
		int[] buttons = { R.id.home_resorts, R.id.home_map, R.id.home_favoris, R.id.home_activity, R.id.home_highlight,
				R.id.home_event, R.id.home_offer, R.id.home_emergency, R.id.home_social };
		Class<?>[] sections = { Resorts.class, MapJalveza.class, Bookmarks.class, Activities.class, Highlights.class,
				Events.class, Offers.class, Emergency.class, SocialMedia.class };
		for (int i = 0; i < buttons.length; i++) {
			DrawerActivity drawer = Screens.open(home, buttons[i]);
			Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
			assertEquals(sections[i], shown.getClass());
			// The fragment's view must sit directly in the content container, not just be
			// registered under that id.
			assertSame(drawer.findViewById(R.id.contentContainer), shown.getView().getParent());
		}
	}

	@Test
	public void stopAfterThePermissionIsGrantedButBeforeAStartDoesNotThrow() {
		// Built on the application context with no activity; start is never called, so stop must
		// cope with a listener that was never started.
		LocationListener listener = LocationListener.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		listener.stop();
		assertFalse(listener.isStarted());
	}
}
