/*
 * Opens DrawerActivity on the emergency list (category index 7), with telephony switched on or off
 * through the package manager and telephony shadows. It then taps rows and measures their heights
 * in dp once the animation has run. A row is 40 dp closed and 80 dp open. Opening one row closes
 * any other, tapping the open row closes it, and without telephony a row stays closed. The open
 * row's button starts a dial intent for its number.
 */
package com.jalveza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The emergency numbers from the drawer; a tap opens one row at a time on a phone. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppData.reset();
	}

	private ListView openEmergency(boolean telephony) {
		// Sets both the FEATURE_TELEPHONY flag and the phone type: GSM when telephony is on, none
		// otherwise.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(telephony ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE);
		Intent intent = new Intent(context, DrawerActivity.class).putExtra("intent-categ-index", 7);
		DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
		// Idling the main looper lets the list lay out its rows before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.emergencyList);
	}

	/** Taps the row and lets its 150 ms animation run; returns the rows' heights in dp. */
	private int[] tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		// 500 ms leaves room beyond the 150 ms animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		float density = context.getResources().getDisplayMetrics().density;
		int[] heights = new int[list.getChildCount()];
		for (int i = 0; i < heights.length; i++)
			heights[i] = Math.round(list.getChildAt(i).getLayoutParams().height / density);
		return heights;
	}

	@Test
	public void listsTheNumbersAndATapOpensOneRowAtATime() {
		ListView list = openEmergency(true);
		String[] titles = context.getResources().getStringArray(R.array.emergency_title);
		String[] numbers = context.getResources().getStringArray(R.array.emergency_number);
		int[] icons = { R.drawable.icon_emergency, R.drawable.emergency_police, R.drawable.emergency_fire,
				R.drawable.emergency_ambulance, R.drawable.emergency_air_rescue };
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++) {
			// Each list child wraps a row whose children are the icon, the title and the number,
			// in that order.
			LinearLayout row = (LinearLayout) ((LinearLayout) list.getChildAt(i)).getChildAt(0);
			assertEquals(icons[i], shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
			assertEquals(titles[i], ((TextView) row.getChildAt(1)).getText().toString());
			assertEquals(numbers[i], ((TextView) row.getChildAt(2)).getText().toString());
		}

		// Row 1 opens to 80 dp; its second child is then the call button labelled phone_confirm.
		assertEquals(80, tap(list, 1)[1]);
		Button call = (Button) ((LinearLayout) list.getChildAt(1)).getChildAt(1);
		assertEquals(context.getString(R.string.phone_confirm), call.getText().toString());
		call.performClick();
		// The dial intent carries "tel:" followed by the row's number from emergency_number.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + numbers[1], dial.getData().toString());
	}

	@Test
	public void openingARowClosesTheOtherAndNothingOpensWithoutTelephony() {
		ListView list = openEmergency(true);
		tap(list, 0);
		// Opening row 2 while row 0 is open returns row 0 to 40 dp.
		int[] heights = tap(list, 2);
		assertEquals(40, heights[0]);
		assertEquals(80, heights[2]);
		// A second tap on the open row closes it.
		assertEquals(40, tap(list, 2)[2]);

		ListView noPhone = openEmergency(false);
		// Without telephony the tapped row stays at 40 dp.
		assertEquals(40, tap(noPhone, 0)[0]);
	}
}
