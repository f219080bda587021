/*
 * Drives push messages end to end: deliver sends the receive broadcast, takes the service it
 * starts, runs GCMReceiver on the service's own looper and returns the one notification posted, or
 * null. tap starts Home from a notification's content intent, and dialogShowing finds the showing
 * alert with a given message. setUp resets app data, clears IDsLoader's static instance, sets a
 * fixed ANDROID_ID and installs a paused executor, so AsyncTasks wait until a test runs them.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import ch.ellevio.notification.gcm.GCMNotificationCreator;
import ch.ellevio.notification.gcm.GCMReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** A GCM message becomes a notification; tapping it opens Home's dialog, then the resort. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * An ordinary sender id used as the from extra, in contrast to the google.com/iid sender that
	 * posts nothing.
	 */
	private static final String SENDER = "123456789012";
	private Application app;
	private PausedExecutorService executor;

	@Before
	public void setUp() {
		AppData.reset();
		// Clearing the static instance keeps one test's IDsLoader from being reused by the next.
		ReflectionHelpers.setStaticField(ch.ellevio.notification.gcm.IDsLoader.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID gives any code that reads it the same value in every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@Test
	public void messageIsNotifiedAndItsTapShowsTheTextThenOpensTheResort() throws Exception {
		// Data is loaded first because the message's stationID 101 must resolve to Val Brisa at
		// the end.
		AppData.load(app);
		Notification notification = deliver(
				"{\"gcm\":{\"title\":\"Val Brisa\",\"text\":\"25 cm of fresh snow\",\"stationID\":\"101\"}}", SENDER);
		assertEquals("Val Brisa", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("25 cm of fresh snow", notification.extras.getString(Notification.EXTRA_TEXT));

		Home home = tap(notification);
		AlertDialog dialog = dialogShowing("25 cm of fresh snow");
		assertEquals(app.getString(R.string.notif_detail), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// For a message with a stationID the positive button carries notif_detail, and clicking it
		// makes Home start DrawerActivity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());

		// The started intent is built into a real activity and its tasks are run, so the resort
		// name is read from loaded data.
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, next).setup().get();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Val Brisa", ((TextView) drawer.findViewById(R.id.resort_name)).getText().toString());
	}

	@Test
	public void plainTextIsNotifiedAsTitleAndTextAndItsDialogHasNoResortButton() throws Exception {
		// A message that is not JSON is used both as the title and as the text.
		Notification notification = deliver("Lifts open at 8:00", SENDER);
		assertEquals("Lifts open at 8:00", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lifts open at 8:00", notification.extras.getString(Notification.EXTRA_TEXT));

		tap(notification);
		AlertDialog dialog = dialogShowing("Lifts open at 8:00");
		// Without a station, the positive button is a plain OK and no negative button is visible.
		assertEquals(app.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
	}

	@Test
	public void theV16TypeChoosesTheLayout() throws Exception {
		String image = "http://app-backend.example/images/notification.png";
		// The v16 type picks the style: bigtext fills EXTRA_BIG_TEXT, while the ticker comes from
		// the gcm ticker field.
		Notification bigText = deliver("{\"gcm\":{\"title\":\"T\",\"text\":\"Long text\",\"ticker\":\"Tick\",\"v16\":{\"type\":\"bigtext\",\"bigText\":\"Danger level 3 above 2400 m.\"}}}", SENDER);
		assertEquals("Long text", bigText.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Danger level 3 above 2400 m.", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Tick", bigText.tickerText.toString());

		// bigPicture with an empty largeIcon still gets a picture, a summary and a content intent.
		Notification picture = deliver("{\"gcm\":{\"title\":\"T\",\"text\":\"Photo\",\"v16\":{\"type\":\"bigPicture\","
				+ "\"largeIcon\":\"\",\"bigPicture\":\"" + image + "\",\"summary\":\"Sum\"}}}", SENDER);
		assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
		assertNotNull(picture.contentIntent);
		assertEquals("Sum", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

		// The empty line2 is skipped, so the inbox has two lines with three as the last.
		Notification inbox = deliver("{\"gcm\":{\"title\":\"T\",\"text\":\"News\",\"v16\":{\"type\":\"inbox\","
				+ "\"largeIcon\":\"" + image + "\",\"line1\":\"one\",\"line2\":\"\",\"line3\":\"three\"}}}", SENDER);
		CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(2, lines.length);
		assertEquals("three", lines[1].toString());
		assertNotNull(inbox.getLargeIcon());
		assertNotNull(inbox.contentIntent);
	}

	@Test
	public void aNotificationThatDrawsAnEarlierIdOpensItsOwnUrl() throws Exception {
		// The first message goes through the full delivery path and leaves its id in
		// GCMNotificationCreator.lastID.
		deliver("{\"url\":\"http://app-backend.example/first\",\"gcm\":{\"title\":\"T\",\"text\":\"First\"}}", SENDER);
		int id = GCMNotificationCreator.lastID;
		Notification second; // built until it draws the first one's id, as one in a hundred does
		do
			second = GCMNotificationCreator.getNotification(app, "{\"url\":\"http://app-backend.example/second\",\"gcm\":{\"title\":\"T\",\"text\":\"Second\"}}");
		while (GCMNotificationCreator.lastID != id);
		// Even with the same id, the second content intent must carry its own url extra, not the
		// first one's.
		assertEquals("http://app-backend.example/second", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("url"));
	}

	@Test
	public void emptyPayloadInstanceIdSenderAndDisabledPreferencePostNothing() throws Exception {
		assertNull(deliver("{\"gcm\":{\"title\":\"\",\"text\":\"\"}}", SENDER));
		assertNull(deliver("Token refresh", "google.com/iid"));
		// commit writes the preference synchronously, so it is in place before the next delivery.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NOTIFICATIONS_ENABLE", false).commit();
		assertNull(deliver("Lifts open at 8:00", SENDER));
	}

	/** The message broadcast as the system sends it; the started service handles it; the new notification. */
	private Notification deliver(String message, String from) throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cancelled so the list read below holds only what this delivery
		// posted.
		manager.cancelAll();
		// The action and category address the app's receive broadcast; message and from are the
		// extras a delivery carries.
		Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.jalveza")
				.putExtra("message", message).putExtra("from", from);
		app.sendOrderedBroadcast(broadcast, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast only starts the service; the test takes that intent and checks that it
		// targets GCMReceiver.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMReceiver.class.getName(), started.getComponent().getClassName());

		// The service is built from the started intent and given one start command with startId 1.
		ServiceController<GCMReceiver> service = Robolectric.buildService(GCMReceiver.class, started).create();
		service.startCommand(0, 1);
		// GCMReceiver handles the message on its own mServiceLooper, so that looper, not the main
		// one, is idled to finish the work.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		// A delivery may post at most one notification and none may be null; the first is
		// returned, or null when nothing was posted.
		assertTrue(posted.size() <= 1);
		for (Notification notification : posted)
			assertNotNull("a null notification was posted", notification);
		return posted.isEmpty() ? null : posted.get(0);
	}

	/** The notification's content intent started as the system starts it. */
	private Home tap(Notification notification) {
		// The saved intent is the one the system would launch on a tap, and it must target Home.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), intent.getComponent().getClassName());
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		shadowOf(home).clearNextStartedActivities(); // the location permission request
		return home;
	}

	/**
	 * Searches every dialog shown so far for a showing AlertDialog whose message equals the text,
	 * failing if none matches.
	 */
	private static AlertDialog dialogShowing(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& text.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
				return (AlertDialog) dialog;
		throw new AssertionError("no dialog shows " + text);
	}
}
