package com.cyratia.clock_widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts ClockWidgetControl as a device does and taps through its list and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	ActivityController<ClockWidgetControl> controller;
	ClockWidgetControl activity;

	@Before
	public void battery() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL,80).putExtra(BatteryManager.EXTRA_SCALE,100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** A start that shows the release notes, so no update check runs beside the test. */
	ClockWidgetControl start(Intent intent) {
		prefs().edit().putBoolean("release_notes",true).commit();
		controller = Robolectric.buildActivity(ClockWidgetControl.class,intent).setup();
		activity = controller.get();
		while(shadowOf(activity).getNextStartedActivity() != null);
		return activity;
	}

	ClockWidgetControl start() {
		return start(new Intent(RuntimeEnvironment.getApplication(),ClockWidgetControl.class));
	}

	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(String item) {
		ListView list = activity.findViewById(R.id.list);
		shadowOf(list).performItemClick(index(list.getAdapter(),item));
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	/** Taps the row of the open dialog's list that reads item. */
	static void pick(String item) {
		shadowOf(dialog()).clickOnItem(index(dialog().getListView().getAdapter(),item));
		idle();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static int index(ListAdapter adapter,String item) {
		for(int i=0; i<adapter.getCount(); i++) {
			if(adapter.getItem(i).toString().equals(item)) return i;
		}
		throw new AssertionError(item + " not listed");
	}

	/** Waits for a toast that a worker thread posts to the main thread. */
	static String toast() throws InterruptedException {
		for(int i=0; i<300; i++) {
			idle();
			if(ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
			Thread.sleep(50);
		}
		fail("no toast");
		return null;
	}

	/** Waits for a dialog that a worker thread posts to the main thread. */
	static AlertDialog waitDialog(String title) throws InterruptedException {
		for(int i=0; i<300; i++) {
			idle();
			AlertDialog d = dialog();
			if(d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString())) return d;
			Thread.sleep(50);
		}
		fail("no dialog " + title);
		return null;
	}
}
