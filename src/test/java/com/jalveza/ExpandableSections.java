package com.jalveza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: a drawer section opened as Home opens it (AppData.load first), its list tapped. */
final class ExpandableSections {

	private static PausedExecutorService executor;

	private ExpandableSections() {}

	/** DrawerActivity started with its section index, as Home starts it; its loading task run. */
	static DrawerActivity open(int index) {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
				.putExtra("intent-categ-index", index);
		DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs the queued AsyncTasks and then the main looper. */
	static void settle() {
		while (executor.runAll() > 0)
			shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment shown(DrawerActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
	}

	/** Taps the row at a flat position of the laid-out list, as a finger would. */
	static View tap(ExpandableListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
		return row;
	}
}
