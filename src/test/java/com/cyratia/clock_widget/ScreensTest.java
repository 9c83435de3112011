/*
 * Covers the screens launched from the main list: the clock in day and night mode, the permission
 * items, root access, the night mode settings and the phone number. clock() starts the main
 * activity, taps an item and builds DigitalClockActivity from the intent it started. It keeps the
 * controller so a test can drive pause, resume and destroy. Several checks read the ringer mode
 * from the application's AudioManager, which the night clock sets to silent and later restores.
 */
package com.cyratia.clock_widget;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The clock screens, permissions, night mode and phone number, tapped from the main screen. */
public class ScreensTest extends AppTestBase {

	/**
	 * The application-wide AudioManager, so the test sees the same ringer mode that the activity
	 * sets.
	 */
	AudioManager audio() {
		return (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Set by clock(), so a test can step the clock activity's lifecycle after launch.
	 */
	org.robolectric.android.controller.ActivityController<DigitalClockActivity> clockController;

	/**
	 * The main activity must finish after it launches the clock. The clock is then set up with
	 * that exact intent, so whatever the tapped item put into the intent decides day or night
	 * mode.
	 */
	DigitalClockActivity clock(String item) {
		start();
		tap(item);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(DigitalClockActivity.class.getName(),i.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		clockController = Robolectric.buildActivity(DigitalClockActivity.class,i).setup();
		return clockController.get();
	}

	/**
	 * The down event at x is sent first, and the long click that follows acts according to that
	 * position. The brightness test below relies on this to tell left presses from right presses.
	 */
	static void longPress(View v,float x) {
		v.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,x,10,0));
		v.performLongClick();
	}

	@Test
	public void digitalClockShowsTimeBatteryAndReactsToTouch() {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// A light sensor is added before launch, so the clock can register exactly one listener,
		// which is checked right after it starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		DigitalClockActivity clock = clock("Digitaluhr");
		assertEquals(1,shadowOf(sensors).getListeners().size());
		assertEquals("day",clock.mode);
		assertTrue(clock.headerRight.getText().toString().startsWith("80 %"));
		ImageView image = clock.clockImageView;
		assertNotNull(image.getDrawable());
		float[] hsv = new float[3];
		Color.colorToHSV(clock.ci.getColor(),hsv);
		float v0 = hsv[2];
		// A long press near the left edge lowers the HSV value of the clock colour. Two presses
		// near the right edge are then needed to lift the value above where it started.
		longPress(image,10);
		Color.colorToHSV(clock.ci.getColor(),hsv);
		assertTrue(hsv[2] < v0);
		longPress(image,clock.screen_width - 10);
		longPress(image,clock.screen_width - 10);
		Color.colorToHSV(clock.ci.getColor(),hsv);
		assertTrue(hsv[2] > v0);
		image.performClick();
		// A tap makes the system UI visible again.
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE,image.getSystemUiVisibility());
		clock.alarmImage.performClick();
		assertEquals("android.intent.action.SHOW_ALARMS",
				shadowOf(clock).getNextStartedActivity().getAction());
		// the stop broadcast leaves the user's own ringer mode alone in day mode
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("DIGITAL_CLOCK_STOP"));
		idle();
		assertEquals(AudioManager.RINGER_MODE_SILENT,audio().getRingerMode());
		// Tearing the clock down must cancel its countdown timer cdt and unregister the light
		// sensor listener.
		clockController.pause().stop().destroy();
		assertTrue(shadowOf(clock.cdt).isCancelled());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void nightClockSilencesRingerUntilStopBroadcast() {
		NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification policy access is granted, so the night clock is allowed to change the
		// ringer mode.
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		// Vibrate is the user's own mode, which the clock must put back.
		audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		DigitalClockActivity clock = clock("Nachtuhr");
		assertEquals(AudioManager.RINGER_MODE_SILENT,audio().getRingerMode());
		assertEquals(View.VISIBLE,clock.silentImage.getVisibility());
		// Pausing restores vibrate and resuming silences the ringer again, so the phone is silent
		// only while the clock is in front.
		clockController.pause();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE,audio().getRingerMode());
		clockController.resume();
		assertEquals(AudioManager.RINGER_MODE_SILENT,audio().getRingerMode());
		// The flag is set to true so the onPause() call below can be seen clearing it.
		prefs().edit().putBoolean("digital_clock_active",true).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("DIGITAL_CLOCK_STOP"));
		idle();
		assertTrue(clock.isFinishing());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE,audio().getRingerMode());
		// Called directly to run the pause code after the stop broadcast, which must clear
		// digital_clock_active.
		clock.onPause();
		assertFalse(prefs().getBoolean("digital_clock_active",true));
	}

	@Test
	public void nightClockWithoutDndAccessKeepsRingerAndSaysWhy() throws Exception {
		audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		clock("Nachtuhr");
		// Without notification policy access the ringer stays normal, and a toast explains why.
		assertEquals("Bitte nicht stören: Keine Berechtigung.",toast());
		assertEquals(AudioManager.RINGER_MODE_NORMAL,audio().getRingerMode());
	}

	@Test
	public void permissionItems() throws Exception {
		start();
		tap("Berechtigungen");
		pick("Android Permissions");
		// The first request asks for fine location. Once that is granted, the same item only
		// reports that permissions are already granted.
		assertEquals("android.permission.ACCESS_FINE_LOCATION",
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		tap("Berechtigungen");
		pick("Android Permissions");
		assertEquals("Berechtigungen bereits erteilt.",toast());
		tap("Berechtigungen");
		pick("Einblendung über Apps");
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,shadowOf(activity).getNextStartedActivity().getAction());
		tap("Berechtigungen");
		pick("Bitte nicht stören");
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void rootAccessRestartsWithRootItemAndPowerIcon() {
		start();
		assertEquals(View.INVISIBLE,activity.findViewById(R.id.right_image).getVisibility());
		tap("Berechtigungen");
		pick("Root-Zugriff erlauben");
		((CheckBox)shadowOf(dialog()).getView()).setChecked(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("root_access",false));
		assertTrue(activity.isFinishing());
		// Runs the main looper 200 ms ahead, so the restart intent that follows the finish has
		// been issued.
		ShadowLooper.idleMainLooper(200,java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClockWidgetControl.class.getName(),restart.getComponent().getClassName());
		start(restart);
		ListView list = activity.findViewById(R.id.list);
		// With root access, Root sits at position 7 of the main list.
		assertEquals("Root",list.getAdapter().getItem(7));
		assertEquals(View.VISIBLE,activity.findViewById(R.id.right_image).getVisibility());
	}

	@Test
	public void nightModeWithoutOverlayPermissionExplains() {
		start();
		tap("Einstellungen");
		pick("Nachtmodus");
		// Without overlay permission, Nachtmodus opens an explanation, and its negative button
		// stores ask_overlay_permission as false. The explanation still appears on the next
		// attempt, and its positive button opens the overlay settings.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs().getBoolean("ask_overlay_permission",true));
		tap("Einstellungen");
		pick("Nachtmodus");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void nightModeSettingsAreSaved() {
		// Overlay permission is granted, so the settings dialog appears instead of the
		// explanation.
		ShadowSettings.setCanDrawOverlays(true);
		start();
		tap("Einstellungen");
		pick("Nachtmodus");
		View v = shadowOf(dialog()).getView();
		((CheckBox)v.findViewById(R.id.cb_auto_start)).setChecked(false);
		((TimePicker)v.findViewById(R.id.begin_time_picker)).setHour(22);
		((TimePicker)v.findViewById(R.id.end_time_picker)).setMinute(30);
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean("night_mode_auto_start",true));
		assertEquals(22,prefs().getInt("night_mode_begin_hour",0));
		assertEquals(30,prefs().getInt("night_mode_end_min",0));
		// The allow-calls option is not touched here, yet it is saved as true.
		assertTrue(prefs().getBoolean("night_mode_allow_calls",false));
	}

	@Test
	public void phoneNumberIsSavedAndDotSwitchesDeveloperMode() {
		start();
		tap("Einstellungen");
		pick("Telefonnummer");
		((EditText)shadowOf(dialog()).getView()).setText("0151 1234567");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0151 1234567",prefs().getString("phone_number",""));
		TextView info = activity.findViewById(R.id.info_text2);
		// The info text starts with the saved number followed by a newline.
		assertTrue(info.getText().toString().startsWith("0151 1234567\n"));
		tap("Einstellungen");
		pick("Telefonnummer");
		((EditText)shadowOf(dialog()).getView()).setText(".");
		click(DialogInterface.BUTTON_POSITIVE);
		start();
		ListView list = activity.findViewById(R.id.list);
		assertEquals("Update",list.getAdapter().getItem(list.getAdapter().getCount()-1));
	}
}
